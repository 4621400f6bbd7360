/*
 * Numeric helpers for map work: a moving-average smoother for angle sequences in degrees, a
 * quadratic Bezier evaluator, an even-odd point-in-polygon test over latitude/longitude vertices
 * and a rounded great-circle distance. smoothDegree2 first unwraps jumps across the 0/360 seam in
 * place, then averages the input with a centred window into output. isPointInPolygon counts how
 * many edges a ray from the point crosses using LineIntersect.
 */
package com.sellarel.jlimomapprototype.utils;

import com.sellarel.ws.obj.Ws_LatLng;

import java.util.List;

public class MathUtils {
	private MathUtils() {

	}

	public enum PolylinePresisionMultiplier {
        P_1E5(1E5),
        P_1E6(1E6);

		private final double mult;

		PolylinePresisionMultiplier(double mult) {
			this.mult = mult;
		}

		public double getMult() {
			return mult;
		}

	}

	/**
	 * 
	 * Moving average smoothing algorithm
	 * 
	 */
	private static void smooth(double[] input, double[] output, int window) {
		int n = input.length;
		if (n == 0)
			return;
		if (window > n) {
			window = n;
		}
		// The window is capped at n and made odd so it centres on one sample: n = 10 with window 4
		// becomes 5, while n = 4 with window 4 becomes 3.
		if (window % 2 == 0) {
			if (window == n) {
				window--;
			} else {
				window++;
			}
		}
		int hw = (window - window % 2) / 2;
		output[0] = input[0];
		for (int i = 1; i < n; ++i) {

			double tmp = 0;

			int k1, k2, z;

			// Near the ends the window shrinks symmetrically around i: with hw = 2, i = 1 averages
			// indices 0..2, and with n = 10, i = 8 averages 7..9 while i = 9 averages only itself.
			if (i < hw) {
				k1 = 0;
				k2 = i * 2;
				z = k2 + 1;
			} else if (i + hw > n - 1) {
				k1 = i - n + i + 1;
				k2 = n - 1;
				z = k2 - k1 + 1;
			} else {
				k1 = i - hw;
				k2 = i + hw;
				z = window;
			}

			for (int j = k1; j <= k2; j++) {
				tmp += input[j];
			}
			output[i] = tmp / z;
		}
	}

	/**
	 * 
	 * Prepare input for smoothing algorithm
	 * 
	 */
	private static void prepareInput(double[] input) {

		// Mutates the caller's array: 10 followed by 350 turns 350 into -10, and 350 followed by
		// 10 shifts 350 and every earlier value down by 360.
		for (int i = 0; i < input.length - 1; ++i) {
			if ((input[i] >= 0 && input[i] < 180) || input[i] < 0) {
				if (Math.abs(input[i] - input[i + 1]) > 180) {
					input[i + 1] = input[i + 1] - 360;
				}
			} else if (input[i] < 360 && input[i] > 180 && (input[i + 1] >= 0 && input[i + 1] < 180)) {

				if (Math.abs(input[i] - input[i + 1]) > 180) {

					for (int j = i; j >= 0; --j) {
						input[j] -= 360;
					}
				}
			}
		}

	}

	public static void smoothDegree2(double[] input, double[] output, int window) {
        prepareInput(input);
        smooth(input, output, window);
    }

	/**
	 * 
	 * 
	 * f(t) = (1-t)^2*x1+2(1-t)t*x2+t^2*x3 where t from 0 to 1 f(t) =
	 * t^2*(x1-2*x2+x3)+t*2*(x2-x1)+x1
	 * 
	 */
	public static double getBezierCurvePoint(double x1, double x2, double x3, double t) {
		// For x1 = 0, x2 = 2, x3 = 0 at t = 0.5 this gives 1; t = 0 gives x1 and t = 1 gives x3.
		return t * t * (x1 - 2 * x2 + x3) + 2 * t * (x2 - x1) + x1;
	}

    public static boolean isPointInPolygon(Ws_LatLng location, List<Ws_LatLng> vertices) {
        int intersectCount = 0;
        // Only consecutive pairs are tested, so the closing edge counts only when the list ends
        // with a copy of the first vertex.
        for (int j = 0; j < vertices.size() - 1; j++) {
            if (LineIntersect(location, vertices.get(j), vertices.get(j + 1))) {
				intersectCount++;
			}
        }

        return ((intersectCount % 2) == 1); // odd = inside, even = outside
	}

    public static boolean LineIntersect(Ws_LatLng tap, Ws_LatLng vertA, Ws_LatLng vertB) {
        double aY = vertA.getLat();
        double bY = vertB.getLat();
        double aX = vertA.getLon();
        double bX = vertB.getLon();
        double pY = tap.getLat();
        double pX = tap.getLon();

	    // Rejects edges wholly above, below or west of the point; otherwise finds the longitude
	    // where the edge meets the point's latitude (a vertical edge uses aX) and counts the edge
	    // when the point lies west of it, i.e. a ray cast east.
	    return !((aY > pY && bY > pY) || (aY < pY && bY < pY) || (aX < pX && bX < pX) ) && (pX < (aX == bX ? aX : ((pY - (-aX * ((aY - bY) / (aX - bX)) + aY)) / ((aY - bY) / (aX - bX)))));
	}


    /**
     * Calculate distance in meters between two points given in longitude and
     * latitude. Uses Haversine method as its base.
     */
     public static double calculateDistance(double fromLong, double fromLat,  double toLong, double toLat) {
        double d2r = Math.PI / 180;

         double dlong = (toLong - fromLong) * d2r;
         double dlat = (toLat - fromLat) * d2r;

         double a = Math.pow(Math.sin(dlat / 2.0), 2)
                 + Math.cos(fromLat * d2r) * Math.cos(toLat * d2r)
                 * Math.pow(Math.sin(dlong / 2.0), 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Uses an earth radius of 6367000 m; each pair takes longitude before latitude, and the
        // result is rounded to whole meters.
        double d = 6367000 * c;

        return Math.round(d);
    }
}
