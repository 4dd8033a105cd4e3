/*
 * Holds one shop product behind get/set pairs named after the server's fields, so a JSON binder
 * can fill it by property name.
 */
package com.vallavia;

/**
 * A product of the shop, as the server's productList sends it (fastjson bean).
 */
public class Product {
	private String id;
	private String name;
	private String desc;
	private double price;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
