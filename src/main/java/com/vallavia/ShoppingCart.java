/*
 * Bean for one cart line. totleCost is stored, not computed, so whoever changes count or price
 * must also set it again; e.g. count 3 at price 2.5 needs totleCost 7.5.
 */
package com.vallavia;

/**
 * One product line in the shopping cart: how many, the unit price and the line's total.
 */
public class ShoppingCart {
	private String id;
	private String name;
	private int count;
	private double price;
	private double totleCost;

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

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getTotleCost() {
		return totleCost;
	}

	public void setTotleCost(double totleCost) {
		this.totleCost = totleCost;
	}
}
