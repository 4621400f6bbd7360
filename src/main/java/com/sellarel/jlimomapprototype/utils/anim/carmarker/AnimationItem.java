/*
 * Moves one car marker along a smoothed path from the car's previous fix to its latest
 * coordinates. updateAndAnimate turns a Ws_CarInfo into a list of MarkerPosition keyframes: it
 * projects the coordinates, rounds the corners with Bezier samples, assigns smoothed bearings,
 * unprojects them, and spreads the GPS time interval over the segments by distance. It then chains
 * one ObjectAnimator per segment into an AnimatorSet that drives the shared curPosition. An update
 * listener copies curPosition onto the map marker and the optional ETA marker. When the set ends,
 * the finished car is reported through AnimatorItemCallback, so the marker and the callback must
 * be set before the set runs or ends.
 */
package com.sellarel.jlimomapprototype.utils.anim.carmarker;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.MathUtils;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** handle animation of single marker
 * 
 *
 */
public class AnimationItem {
    public static final String TAG = AnimationItem.class.getCanonicalName();
    
    /**
     * Receives the car when the whole path has played; setAnimatorItemCallback replaces null with
     * a no-op.
     */
    private AnimatorItemCallback callback;    
    private Ws_CarInfo localCarInfo;
    private Marker marker;
    private Marker etaMarker;

    /**
     * Keyframes rebuilt on each updateAndAnimate call; until the unprojection step their latitude
     * and longitude fields hold projected x and y.
     */
    private List<MarkerPosition> animationData;
    private long curTime;
    /**
     * Single target that every segment animator writes to; the update listener reads it to move
     * the markers.
     */
    private MarkerPosition curPosition = new MarkerPosition();

    private AnimatorSet animator;

    private boolean isAnimating = false;
    private boolean isAnimationFinished = false;
    
    private static final int MAX_PREPREMOVE_CALLS_COUNT = 3;
    private int preremoveCallsCount = 0;
    
    AnimationItem() {
    }

    /**
     * A null argument is ignored, so an ETA marker, once set, keeps following the car.
     */
    public void setETAMarkerToShow(Marker etaMarker) {
        if (etaMarker != null) {
            this.etaMarker = etaMarker;
        }
    }
    
    /**
     * The counter grows on every call, so the fifth call is the first to return true (4 > 3).
     */
    public boolean isReadyToRemove() {
        return preremoveCallsCount++ > MAX_PREPREMOVE_CALLS_COUNT;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Ws_CarInfo getCarInfo() {
        return localCarInfo;
    }

    public boolean isAnimationFinished() {
        return isAnimationFinished;
    }

    public void setAnimationFinished(boolean isAnimationFinished) {
        this.isAnimationFinished = isAnimationFinished;
    }

    public void updateAndAnimate(Ws_CarInfo carInfo, boolean animate) {

        // Without at least one new coordinate there is no path, so any previous animation is left
        // untouched.
        if (carInfo == null || carInfo.getCoordList() == null || carInfo.getCoordList().size() == 0) {
            return;
        }

        // calculate time interval
        long startTime;
        // Times are in milliseconds; with no previous fix the path is taken to span the last five
        // seconds.
        if (carInfo.getPrevGpsDtm() == null)
            startTime = 0;
        else
            startTime = carInfo.getPrevGpsDtm().getTime();
        long stopTime = carInfo.getGpsDtm().getTime();
        if (startTime == 0)
            startTime = stopTime - 5000;

        localCarInfo = carInfo;
        animationData = new ArrayList<MarkerPosition>();

        List<Ws_LatLng> toProcess = carInfo.getCoordList();        
        // Inserts the previous fix at the front of the list returned by getCoordList, so the path
        // starts where the factory placed the marker.
        toProcess.add(0, new Ws_LatLng(carInfo.getPrevLat(), carInfo.getPrevLng()));
                
        double checkDist = 0;        
        // checkInterval is the span in hours, and checkDist is the leg lengths divided by 1000 and
        // summed; e.g. 5000 ms gives about 0.00139 h, and a sum of 0.2 gives a ratio near 144.
        double checkInterval = (stopTime - startTime) / 3.6E06;        
        for (int i = 0; i < toProcess.size() - 1 ; i++) {                                         
            checkDist += GPSUtils.distFrom(toProcess.get(i).getLat(), toProcess.get(i).getLon(), toProcess.get(i + 1).getLat(), toProcess.get(i + 1).getLon()) / 1000.0;
        }
        // When that ratio exceeds 100 and there are intermediate points, only the first and last
        // points are kept, so the car moves straight between them.
        if (checkInterval > 0 && checkDist / checkInterval > 100.0 && toProcess.size() > 2){
            Ws_LatLng start = toProcess.get(0);
            Ws_LatLng stop = toProcess.get(toProcess.size() - 1);            
            toProcess.clear();
            toProcess.add(start);
            toProcess.add(stop);            
        }

        // calculating pointList [position]
        // projecting points
        List<Point> pList = new LinkedList<Point>();
        // Projects each coordinate to x/y with GPSUtils so the curve and bearing math work in a
        // plane.
        for ( int i = 0, size = toProcess.size(); i < size ; i++) {                        
            pList.add(new Point(
                    GPSUtils.lat2X(toProcess.get(i).getLat()), 
                    GPSUtils.lng2Y(toProcess.get(i).getLon())));
        }

        // calculating bezier points
        for (int i = 0 , size = pList.size(); i < size ; i++) {
            // Slides a three-point window; for A,B,C,D the windows A-B-C and B-C-D each add a
            // curve around their middle point, and the corner points B and C are never added
            // themselves.
            Point p1 = pList.get(i);
            Point p2 = null;
            Point p3 = null;
            
            if (i + 1 < size) {
                p2 = pList.get(i + 1);
            }
            if (i + 2 < size) {
                p3 = pList.get(i + 2);
            }                       
            
            // Only the first point is added unchanged, provided a second point exists.
            if (i == 0 && p2 != null)
                animationData.add(new MarkerPosition((float) p1.x, (float) p1.y, 0, 0));            
            
            if (p1 != null && p2 != null && p3 != null) {
                double d1 = GPSUtils.distFrom(GPSUtils.X2Lat( p2.x), GPSUtils.Y2Lng(p2.y), GPSUtils.X2Lat(p1.x), GPSUtils.Y2Lng(p1.y));
                
                Point startP;
                // startP lies halfway along a first leg of length 5 or less, otherwise 90% of the
                // way toward the corner p2.
                if (d1 <= 5) {
                    startP = new Point( p1.x + 0.5 * (p2.x - p1.x), p1.y + 0.5 * (p2.y - p1.y));
                } else {
                    startP = new Point( p1.x + 0.9 * (p2.x - p1.x), p1.y + 0.9 * (p2.y - p1.y));
                }
                double d2 = GPSUtils.distFrom(GPSUtils.X2Lat(p2.x), GPSUtils.Y2Lng(p2.y), GPSUtils.X2Lat(p3.x), GPSUtils.Y2Lng(p3.y));
                
                Point stopP;
                // stopP lies halfway along a second leg of length 5 or less, otherwise only 10%
                // past the corner, so long legs bend close to the corner.
                if (d2 <= 5) {
                    stopP = new Point( p2.x + 0.5 * (p3.x-p2.x), p2.y + 0.5 * (p3.y-p2.y));
                } else {
                    stopP = new Point (p2.x + 0.1 * (p3.x - p2.x), p2.y + 0.1 * (p3.y - p2.y));                    
                }                
                List<Point> toAdd = new ArrayList<Point>();
                toAdd.add(startP);
                // Curve samples are added only when a leg is longer than 5; with two short legs
                // the window adds just startP and stopP.
                if (d1 > 5 || d2 > 5) {
                    for (int j = 1; j <= 3; j++) {
                        // t takes 0.25, 0.5 and 0.75, with startP, p2 and stopP as the curve's
                        // points.
                        double t = 0.25 * j;
                        double bx = MathUtils.getBezierCurvePoint(startP.x, p2.x, stopP.x, t);
                        double by = MathUtils.getBezierCurvePoint(startP.y, p2.y, stopP.y, t);
                        toAdd.add(new Point(bx, by));
                    }
                }
                toAdd.add(stopP);
                
                for (int j = 0; j < toAdd.size(); j++) {
                    animationData.add(new MarkerPosition((float) toAdd.get(j).x, (float) toAdd.get(j).y, 0, 0));
                }
            } else if (p1 != null && (p2 == null || p3 == null)) {
                animationData.add(new MarkerPosition((float) pList.get(size - 1).x, (float) pList.get(size - 1).y, 0, 0));
                break;
            }
        }

        // calculating bearing with smoothing bearing        
        double[] inputBearing = new double[animationData.size()];
        double[] outputBearing = new double[animationData.size()];
        
        if (animationData.size() > 0) {
            // The first keyframe takes the bearing reported by the car, mapped from [-180, 0) into
            // [180, 360).
            double bearing = carInfo.getBearing();
            if (bearing < 0 && bearing >= -180) {
                bearing += 360;
            }             
            outputBearing[0] = bearing;
            inputBearing[0] = bearing;                       
        }
        
        // Each inner keyframe faces the next one: atan2 over the projected y and x differences,
        // converted to degrees and mapped into [0, 360).
        for (int i = 1, size = animationData.size(); i < size; i++) {
            if (i < size - 1) {                                
                double x1 = animationData.get(i).getLatitude();
                double y1 = animationData.get(i).getLongitude();
                double x2 = animationData.get(i + 1).getLatitude();
                double y2 = animationData.get(i + 1).getLongitude();
                
                double bearing = Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
                if (bearing < 0 && bearing >= -180) {
                    bearing += 360;
                }
                inputBearing[i] = bearing;
                if (i > 0) {
                    // A bearing that is an exact multiple of 45 degrees is replaced by the
                    // previous keyframe's bearing.
                    if (inputBearing[i] == 0 || inputBearing[i] == 90 || inputBearing[i] == 180 || inputBearing[i] == 270 || inputBearing[i] == 45
                            || inputBearing[i] == 135 || inputBearing[i] == 225 || inputBearing[i] == 315) {
                        inputBearing[i] = inputBearing[i - 1];
                    }
                }
            } else if (size > 1){
                // The last keyframe has no next point, so it repeats the bearing before it.
                inputBearing[i] =  inputBearing[i-1];
            }
        }
        // Smooths inputBearing into outputBearing with a window argument of 5; negative results
        // then get 360 added.
        MathUtils.smoothDegree2(inputBearing, outputBearing, 5);

        for (int i = 0; i < outputBearing.length; i++) {
            if (outputBearing[i] < 0) {
                outputBearing[i] = 360 + outputBearing[i];
            }
        }

        for (int i = 0; i < animationData.size(); i++) {
            animationData.get(i).setBearing((float) outputBearing[i]);
        }
       
        // unprojecting points        
        for (int i = 0, size = animationData.size(); i < size; i++) {                          
            // Converts projected x/y back to latitude and longitude in place; from here on the
            // keyframes hold real coordinates.
            animationData.get(i).setLatitude((float) GPSUtils.X2Lat(animationData.get(i).getLatitude()));
            animationData.get(i).setLongitude((float) GPSUtils.Y2Lng(animationData.get(i).getLongitude()));
        }

        // calculating all distance
        double distance = 0;
        // The total path length is the denominator when the time interval is divided among the
        // segments.
        for (int i = 0, size = animationData.size(); i < size; i++) {
            if (i < size - 1) {
                double x1 = animationData.get(i).getLatitude();
                double y1 = animationData.get(i).getLongitude();
                double x2 = animationData.get(i + 1).getLatitude();
                double y2 = animationData.get(i + 1).getLongitude();                        
                
                double k = GPSUtils.distFrom(x1, y1, x2, y2);
                distance += k;
            }
        }

        // calculating timeStamp
        long interval = stopTime - startTime;        
        // Each segment gets time in proportion to its share of the total length; e.g. an interval
        // of 5000 ms, a total of 100 and a leg of 30 give that leg 1500 ms. The last keyframe is
        // forced to the full interval, which absorbs truncation from the long casts. Zero-length
        // legs take no time, which also avoids dividing by a zero total.
        for (int i = 0 , size = animationData.size(); i < size ; i++) {      
            if (i == 0)
                animationData.get(i).setTimeStamp(0);
            if ( i == size  - 1) {
                animationData.get(i).setTimeStamp(interval);
            } else {
                double d = GPSUtils.distFrom(animationData.get(i).getLatitude(), animationData.get(i).getLongitude(), animationData.get(i+1).getLatitude(), animationData.get(i+1).getLongitude());
                if (d == 0) {
                    animationData.get(i+1).setTimeStamp(animationData.get(i).getTimeStamp());
                } else {
                    animationData.get(i+1).setTimeStamp((long)(interval * d / distance) + animationData.get(i).getTimeStamp());
                }
            }
        }

        if (animator != null) {
            // Ends the previous set before replacing it, so two sets never write to curPosition
            // together. Its listener is taken off first: a replaced set has not finished, so it
            // reports no car to the callback.
            animator.removeListener(animatorListener);
            animator.end();
        }

        animator = new AnimatorSet();
        
        // One animator per consecutive keyframe pair; at least two keyframes exist here, so the
        // array is never empty.
        Animator[] animList = new Animator[animationData.size() - 1];
        for (int i = 0, size = animationData.size(); i < size - 1; i++) {
            // These property names resolve to setLatitude, setLongitude and setBearing on
            // curPosition; the bearing uses BearingEvaluator to turn the short way round.
            PropertyValuesHolder hLat = PropertyValuesHolder.ofFloat("latitude" , animationData.get(i).getLatitude(), animationData.get(i + 1).getLatitude());
            PropertyValuesHolder hLon = PropertyValuesHolder.ofFloat("longitude", animationData.get(i).getLongitude(), animationData.get(i + 1).getLongitude());
            PropertyValuesHolder hBearing = PropertyValuesHolder.ofObject("bearing", new BearingEvaluator(), animationData.get(i).getBearing(), animationData.get(i + 1).getBearing());
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(curPosition, hLat, hLon, hBearing);
            // The duration is the gap between keyframe timestamps, so zero-length legs become
            // zero-duration animators.
            objectAnimator.setDuration( Math.abs(animationData.get(i+1).getTimeStamp()-animationData.get(i).getTimeStamp()));
            objectAnimator.addUpdateListener(animatorUpdateListener);
            animList[i] = objectAnimator;
        }
        // The legs run one after another, so the whole set lasts the GPS interval.
        animator.playSequentially(animList);
        animator.addListener(animatorListener);

        // With animate false the set is built but not started, and the marker stays where it is.
        if (animate) {           
            animator.start();
        }
    }

    /**remove animation and marker from the map */
    public synchronized void removeMarker() {
        Logger.print(TAG, "RemoveMarker was called");
        // Only a running set is ended and cleared; the marker then fades out and is taken off the
        // map by MarkerAnimation.
        if (animator != null && animator.isRunning()) {
            print("animator.end() was called,");
            animator.end();
            animator = null;
        }
        if (marker != null) {
            print("removeMarker() was called,");
            MarkerAnimation.fadeMarkerOut(marker);            
        } 
    }

    /** Tracks the state of the car marker animation */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        // Cancellation marks the item finished without notifying the callback.
        public void onAnimationCancel(Animator animation) {
            print("onAnimationCancel()");
            isAnimating = false;
            isAnimationFinished = true;
        };
        // The callback is called here without a null check, so it must be set before the set ends.
        public void onAnimationEnd(Animator animation) {
            print("onAnimationEnd()");         
            isAnimating = false;
            isAnimationFinished = true;
            callback.onAnimationFinished(localCarInfo);            
        };
        public void onAnimationRepeat(Animator animation) {
            print("onAnimationRepeat()");
            isAnimating = true;
            isAnimationFinished = false;
        };
        public void onAnimationStart(Animator animation) {
            print("onAnimationStart()");
            isAnimating = true;
            isAnimationFinished = false;            
        };
    };

    /**
     * Runs on every frame of each leg, copying curPosition onto the car marker, which must be
     * non-null by then; the ETA marker follows the position only, not the rotation.
     */
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        public void onAnimationUpdate(ValueAnimator animator) {   
            marker.setPosition(new LatLng(curPosition.getLatitude(), curPosition.getLongitude()));
            marker.setRotation(curPosition.getBearing());
            
            if (etaMarker != null) {
                etaMarker.setPosition(new LatLng(curPosition.getLatitude(), curPosition.getLongitude()));
            }
        };
    };
    
    public void setAnimatorItemCallback(AnimatorItemCallback callback) {
        this.callback = (callback == null ? new AnimatorItemCallback() {
            @Override
            public void onAnimationFinished(Ws_CarInfo car) { }
        } : callback);
    }
    
    /**
     * Interpolates bearings the short way across 0/360. E.g. 350 to 10 has a difference of 340, so
     * it moves +20, giving 360 at t = 0.5 and 370 - 360 = 10 at t = 1; 10 to 350 moves -20 and
     * wraps -10 to 350. Differences under 180 interpolate linearly.
     */
    class BearingEvaluator extends FloatEvaluator {
        @Override
        public Float evaluate(float t, Number startValue, Number endValue) {
            float startBearing = startValue.floatValue();
            float endBearing = endValue.floatValue();
            Float f;            
            float v1 = startBearing - endBearing;
            if (Math.abs(v1) >= 180) {
                if (v1 > 0) {
                    float v2 = 360 - v1;
                    float tBearing = startBearing + v2 * t;
                    if (tBearing > 360) {
                        tBearing -= 360;
                    }                    
                    f = tBearing;
                } else {
                    float v2 = 360 + v1;
                    float tBearing = startBearing - v2 * t;
                    if (tBearing < 0) {
                        tBearing += 360;
                    }                    
                    f = tBearing;
                }

            } else {
                f = startBearing + t * (endBearing - startBearing);
            }
            return f;
        }
    }

    /**
     * A point in GPSUtils' projected plane, used only while the curve is built.
     */
    class Point {
        double x;
        double y;

        public Point() {
            
        }

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
    
    /**
     * Log lines are prefixed with the car id, or with nothing before any car data is set.
     */
    private void print (String msg) {
        Logger.print(TAG, "car = " + (localCarInfo == null ? "" : localCarInfo.getCarId()) + " : " + msg);
    }

}
