/*
 * Stateless static helpers that flatten Points into an int array of x, y pairs and rebuild Points
 * from such an array; for any even-length array the two are inverse.
 */
package com.bribetra.sam.ocr.connector.document;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Converts between native corner coordinates, (x, y) pairs in one int array, and Points.
 */
public final class CornerCoordinatesConverter {

    private CornerCoordinatesConverter() {
    }

    @NotNull
    public static List<Point> convertToPoints(@NotNull int[] coordinates) {
        if (coordinates == null) {
            throw new IllegalArgumentException("'coordinates' must not be null");
        }

        List<Point> points = new ArrayList<>();
        // Pairs are read while a full pair remains, so an odd trailing value is dropped: {1, 2, 3}
        // yields one Point (1, 2), and an empty array yields an empty list.
        for (int i = 0; i + 1 < coordinates.length; i += 2) {
            points.add(Point.of(coordinates[i], coordinates[i + 1]));
        }
        return points;
    }

    @NotNull
    public static int[] convertToCoordinates(@NotNull List<Point> points) {
        if (points == null) {
            throw new IllegalArgumentException("'points' must not be null");
        }

        // Each point fills two slots in order, so [(1, 2), (3, 4)] becomes {1, 2, 3, 4}.
        int[] coordinates = new int[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            coordinates[i * 2] = points.get(i).getX();
            coordinates[i * 2 + 1] = points.get(i).getY();
        }
        return coordinates;
    }
}
