package com.pelribex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class PropertyManagerTest {
    @Test
    public void speedAndDensityRoundTripThroughTheMemorySwitch() {
        assertArrayEquals("\u000101000001".getBytes(), PropertyManager.getMemorySwitch(1, 1, 2));
        for (int speed = 0; speed <= 2; speed++) {
            for (int density = 0; density <= 2; density++) {
                byte[] switchBytes = Arrays.copyOfRange(PropertyManager.getMemorySwitch(1, speed, density), 1, 9);
                assertEquals(speed, PropertyManager.getSpeed(switchBytes));
                assertEquals(density, PropertyManager.getDensity(switchBytes));
            }
        }
        assertArrayEquals("\u000000000000".getBytes(), PropertyManager.getMemorySwitch(2, 0, 2));
        assertEquals(2, PropertyManager.getSpeed("00000011".getBytes()));
        assertEquals(1, PropertyManager.getDensity("011".getBytes()));
    }
}
