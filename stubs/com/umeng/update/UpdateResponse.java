// Stand-in for Umeng update's UpdateResponse: what a found update says.
package com.umeng.update;

public class UpdateResponse {
	public String updateLog;
}
