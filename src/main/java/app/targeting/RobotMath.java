package app.targeting;

import robocode.AdvancedRobot;

final class RobotMath {
    public static final double square(double x){ return (x * x);}
    
    public static final double sinDegrees(double x){return Math.sin(Math.toRadians(x));}
    public static final double cosDegrees(double x){return Math.cos(Math.toRadians(x));}
    public static final double tanDegrees(double x){return Math.tan(Math.toRadians(x));}
    
    public static final double angleTo(double xFrom, double yFrom, double xTo, double yTo){
    	// Angles are compass degrees: 0 is north (+y), and they increase clockwise, so 90 is east
    	// (+x).
    	return Math.toDegrees(Math.PI/2 - Math.atan2(yTo - yFrom, xTo - xFrom));
    }
    
    public static final double angleToRadians(double xFrom, double yFrom, double xTo, double yTo){
    	return Math.PI/2 - Math.atan2(yTo - yFrom, xTo - xFrom);
    }
    
    /*
     * Gets the bearing from the robot to the x,y coordinates, in degrees
     */
    public static final double absoluteBearing(AdvancedRobot r, double x, double y) {
    	return Math.toDegrees(Math.PI/2 - Math.atan2(y - r.getY(), x - r.getX()));
    }
    
    /*
     * Gets the bearing from the robot to the x,y coordinates, in radians
     */
    public static final double absoluteBearingRadians(AdvancedRobot r, double x, double y) {
    	return Math.PI/2 - Math.atan2(y - r.getY(), x - r.getX());
    }
    public static final double distance(double x1, double y1, double x2, double y2){
    	return Math.sqrt(square(x2 - x1) + square(y2 - y1));
    }
    
    public static final double distanceTo(AdvancedRobot r, double toX, double toY){
    	return Math.sqrt(square(toX - r.getX()) + square(toY - r.getY()));
    }
    
    //Squared distance is faster for sorting or otherwise operating on relative rankings of distances
    public static final double squaredDistance(double x1, double y1, double x2, double y2){
    	return square(x2 - x1) + square(y2 - y1);
    }
    
    public static final double squaredDistanceTo(AdvancedRobot r, double toX, double toY){
    	return square(toX - r.getX()) + square(toY - r.getY());
    }
    
    /*
     * returns an angle in degrees between -180 and 180
     */
    public static double normalizeDegrees(double angle) {
        // Java's % keeps the sign of the dividend, so inputs such as -350 give -350 before the
        // correction brings them to 10.
        double tempAngle = angle % 360;
        if (tempAngle > 180)
            tempAngle -= 360;
        if (tempAngle < -180)
            tempAngle += 360;
        return tempAngle;
    }
    
    /*
     * returns an angle in radians between -PI and PI
     */
    public static double normalizeRadians(double radians) {
    	double tempAngle = radians % (2 * Math.PI);
        if (tempAngle > Math.PI)
            tempAngle -= 2 * Math.PI;
        if (tempAngle < -Math.PI)
            tempAngle += 2 * Math.PI;
        return tempAngle;
    }
    
    /*
     * Finds the fastest way to turn the current robot's heading to match heading
     */
    public static void setTurnRightTo(AdvancedRobot r, double heading){
    	r.setTurnRight(normalizeDegrees(heading - r.getHeading()));
    }
    
    /*
     * Finds the fastest way to turn the current robot's heading to match heading
     */
    public static void setTurnLeftRadiansTo(AdvancedRobot r, double radians){
    	r.setTurnLeftRadians(normalizeRadians(r.getHeadingRadians() - radians));
    }
    
    /*
     * Sets the turn direction such that the robot will get turned as
     * close as possible to point to the specified heading or its opposite.
     * Returns the robot's move direction (1 or -1)
     */
    public static double turnTowardsSafeSide(AdvancedRobot r, double heading){
    	double ahead, turnAngle;
    	ahead = 1;
    	// The turn is folded into -90..90, so the robot lines up with either the heading or its
    	// opposite.
    	turnAngle = normalizeDegrees(r.getHeading() - heading);
    	if (turnAngle > 90){
    		turnAngle -= 180;
    	}
    	if (turnAngle < -90){
    		turnAngle += 180;
    	}
    	r.setTurnLeft(turnAngle);
    	// The robot drives backwards when the turn lines it up with the opposite of the heading.
    	if (Math.abs(normalizeDegrees(r.getHeading() - heading)) > 90){
    		ahead *= -1;
    	}
    	return ahead;
    }
    
    /*
     * Finds the fastest way to turn the current gun's heading to match heading
     */
    public static void turnGunTo(AdvancedRobot r, double heading){
    	r.setTurnGunLeft(normalizeDegrees(r.getGunHeading() - heading));
    }
    
    /*
     * Finds the fastest way to turn the current radar's heading to match heading
     */
    public static void turnRadarTo(AdvancedRobot r, double heading){
    	r.setTurnRadarLeft(normalizeDegrees(r.getRadarHeading() - heading));
    }
    
    /*
     * Drives toward the x,y coordinates, backing up when that needs less turning
     */
    public static void goTo(AdvancedRobot r, double x, double y) {
    	double distance = Math.sqrt(square(r.getX() - x) + square(r.getY() - y));
    	double bearing = normalizeDegrees(absoluteBearing(r, x, y) - r.getHeading());
    	// For targets behind the robot it backs up instead of turning more than 90 degrees.
    	if (Math.abs(bearing) > 90.0D) {
    		distance *= -1.0D;
    		if (bearing > 0.0D) {
    		bearing -= 180.0D;
    		} else {
    			bearing += 180.0D;
    		}
    	}
    	// Speed is capped at 3 during large turns, which keeps the turning circle tight.
    	if (Math.abs(bearing) > 20.0D) {
    		r.setMaxVelocity(3.0D);
    	} else {
    		r.setMaxVelocity(8.0D);
    	}
    	r.setTurnRight(bearing);
    	r.setAhead(distance);
    }
}
