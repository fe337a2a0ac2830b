/*
 * Holds the order that ExampleApplication sends and OrderStation takes as its payload; the
 * no-argument constructor and setters let it be built from JSON, and the three-argument
 * constructor is used by the sender.
 */
package com.talrovel.lcba.example;

/**
 * The order sent as JSON.
 */
public class OrderDto {

    private String id;
    private String item;
    private int count;

    public OrderDto() {
    }

    public OrderDto(String id, String item, int count) {
        this.id = id;
        this.item = item;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
