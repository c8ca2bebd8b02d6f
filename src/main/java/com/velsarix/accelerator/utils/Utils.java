/*
 * Returns a random int from 0 to Integer.MAX_VALUE - 1, drawn from one shared Random.
 */
package com.velsarix.accelerator.utils;

import java.util.Random;

public final class Utils {

    private static final Random RANDOM = new Random();

    public static int getRandomInteger() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    private Utils() {
        //no instance
    }
}
