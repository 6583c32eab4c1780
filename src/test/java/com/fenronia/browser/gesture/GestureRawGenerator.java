package com.fenronia.browser.gesture;

import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes res/raw/gestures, the preset library GestureManager seeds from. Entries are named
 * "id,actionId"; a negative actionId marks a forbidden shape (-1..-999 blocked, -1000 and below
 * danger). Each shape is one stroke through the given corners of a 300 x 300 box (y down).
 * Run: java -cp android-all.jar:target/test-classes com.fenronia.browser.gesture.GestureRawGenerator src/main/res/raw/gestures
 */
public class GestureRawGenerator {
    static final Object[][] PRESETS = {
        {"1,100001", new int[] {300, 150, 0, 150}},          // back: left
        {"2,100002", new int[] {0, 150, 300, 150}},          // forward: right
        {"3,1", new int[] {0, 0, 0, 300, 300, 300}},         // close tab: down, right
        {"4,2", new int[] {300, 0, 300, 300, 0, 300}},       // new tab: down, left
        {"5,3", new int[] {300, 300, 300, 0, 0, 0}},         // previous tab: up, left
        {"6,4", new int[] {0, 300, 0, 0, 300, 0}},           // next tab: up, right
        {"7,100012", new int[] {0, 0, 150, 300, 300, 0}},    // reload: V
        {"8,100008", new int[] {0, 300, 150, 0, 300, 300}},  // home: A
        {"9,200001", new int[] {0, 0, 300, 0, 300, 300}},    // facebook: right, down
        {"10,200002", new int[] {300, 0, 0, 0, 0, 300}},     // google: left, down
        {"11,-1", new int[] {0, 0, 300, 0, 0, 300, 300, 300}}, // blocked: Z
        {"12,-1000", new int[] {0, 300, 0, 0, 300, 300, 300, 0}}, // danger: N
    };

    /** One stroke through the corners, a point every 10 px and 10 ms. */
    public static Gesture draw(int[] xy) {
        ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
        long t = 0;
        for (int i = 0; i + 3 < xy.length; i += 2) {
            int steps = (int) (Math.hypot(xy[i + 2] - xy[i], xy[i + 3] - xy[i + 1]) / 10);
            for (int s = 0; s < steps; s++) {
                float x = xy[i] + (xy[i + 2] - xy[i]) * s / (float) steps;
                float y = xy[i + 1] + (xy[i + 3] - xy[i + 1]) * s / (float) steps;
                points.add(new GesturePoint(x, y, t += 10));
            }
        }
        points.add(new GesturePoint(xy[xy.length - 2], xy[xy.length - 1], t + 10));
        Gesture gesture = new Gesture();
        gesture.addStroke(new GestureStroke(points));
        return gesture;
    }

    public static void main(String[] args) {
        File file = new File(args[0]);
        file.delete();
        GestureLibrary library = GestureLibraries.fromFile(file);
        for (Object[] p : PRESETS) {
            library.addGesture((String) p[0], draw((int[]) p[1]));
        }
        if (!library.save()) {
            throw new IllegalStateException("not saved: " + file);
        }
    }
}
