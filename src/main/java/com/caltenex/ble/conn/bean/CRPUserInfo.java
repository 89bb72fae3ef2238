/*
 * Holds a user profile of height, weight, age, gender code and step length, all plain ints stored
 * without range checks. The constructor takes them in that order, so swapping two int arguments
 * still compiles.
 */
package com.caltenex.ble.conn.bean;

/**
 * 用户信息
 */
public class CRPUserInfo {

    private final int height;
    private final int weight;
    private final int age;
    private final int gender;
    private final int stepsLength;

    public CRPUserInfo(int height, int weight, int age, int gender, int stepsLength) {
        this.height = height;
        this.weight = weight;
        this.age = age;
        this.gender = gender;
        this.stepsLength = stepsLength;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public int getAge() {
        return age;
    }

    public int getGender() {
        return gender;
    }

    public int getStepsLength() {
        return stepsLength;
    }
}
