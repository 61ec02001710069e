/*
 * Compares two offers by getDistanceKm using Double.compare, so sorting puts the smallest distance
 * first.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import constants.ServiceItem;

import java.util.Comparator;

/**
 * Orders offers by distance, nearest first.
 */
public class IntValueComparator implements Comparator<ServiceItem> {
    @Override
    public int compare(ServiceItem a, ServiceItem b) {
        return Double.compare(a.getDistanceKm(), b.getDistanceKm());
    }
}
