package com.vallavia;

/**
 * Log writer to the SD card. The app only holds one instance and never writes through it.
 */
public class LogtoSD {
}
