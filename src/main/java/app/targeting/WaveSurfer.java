/*
 * Learns how an enemy moves from radar scans and predicts a firing angle from any given point.
 * Each call to onScannedRobot turns a scan into an EnemyWave, adds it to the end of a doubly
 * linked history and builds an 11-value feature vector for it. Vectors wait in a queue and are
 * passed to kdTree only once more than 20 newer ones exist. aimAt looks up logged situations
 * similar to the latest features, replays each one from the firing point with escapeAngle and
 * returns the angle that the largest group of replays agrees on, or an alternative angle. Virtual
 * bullets recorded in aimAt are scored on later scans, and those scores decide which of the two
 * aims is returned.
 */
package app.targeting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

import simonton.utils.Cluster;
import simonton.utils.Distancer;
import simonton.utils.MyTree;

public class WaveSurfer {
    
    private TeamRobot robot;
    String name;
    /**
     * Each scan adds the gap since the previous scan minus one; for example, scans at ticks 5 and
     * 8 add 2.
     */
    private int skippedTicks = 0;
    private int missedShots = 0;
    private int maxLogSize = 24 * 100 * 1000;           // Maximum number of log entries.
    private int clusterRadius = 150;
    /**
     * Caps how many successfully replayed angles aimAt keeps in one call.
     */
    private int maxMatches = 100;
    /**
     * When false, aimAt always returns bestAim, whatever the hit counts are.
     */
    private boolean preferMain = true;
    private long mainShots = 0;
    private long altShots = 0;
    /**
     * Hit counts go up by one each time a resolved virtual bullet's angle lies within the escape
     * tolerance of where the enemy was found.
     */
    private double altHits = 0.0;
    private double mainHits = 0.0;
    /**
     * Each resolved bullet multiplies the weight by 0.99 and adds 0.01 on a hit, so over many
     * bullets the weight tends toward the recent hit rate: with a constant 50% hit rate it settles
     * near 0.5.
     */
    private double altWeight = 1.0;
    private double mainWeight = 1.0;
    private double mainError = 0.0;
    private double altError = 0.0;
    private ArrayList virtualBullets;
    private int bufferSize = 10;                        
    /**
     * When exactly this many matches exist, aimAt picks altAim from them.
     */
    private int minSamples = 10;
    
    // Width used to derive the angular hit tolerance at a given distance.
    private double maxEscape = 25.0;
    /**
     * Sets the length of features and the first MyTree argument, and it must equal the 11 values
     * written in onScannedRobot.
     */
    private static int featureCount = 11;
    /**
     * Overwritten on every scan, so aimAt always searches with the latest scan's values. It is
     * cloned before being stored in a point so that later scans cannot change stored points.
     */
    private double[] features = new double[featureCount];
    private MyTree kdTree = new MyTree(featureCount, 20, 1.0, 1000);
    
    /**
     * Holds the newest points; only points older than the newest maxPoints are passed to kdTree.
     */
    private Queue pointQueue = new LinkedList();
    private int maxPoints = 20;
    private Distancer distancer = new Distancer();
    
    /**
     * Ends of the EnemyWave list in scan order, and waveCount is its length.
     */
    public EnemyWave firstWave;
    public EnemyWave lastWave;
    public int waveCount = 0;
    public double pValue = 0.0;
    public double altScore = 0.0;
    public double rawScore = 0.0;
    public double prevScore = 0.0;
    /**
     * Keeps the last nonzero velocity, so an enemy that is standing still keeps the direction it
     * had while moving. It starts at 1.0, so a stopped enemy at the start counts as moving
     * forward.
     */
    private double lastVelocity = 1.0;
    private long lastChangeTime = 0L;
    private long lastFlipTime = 0L;
    private double flipRate = 0.0;
    private double prevVelocity;
    private double prevHeading;
    public double lateralBias = 0.0;
    /**
     * Scan times t are counted from this tick and restart at 0 after a long gap or when the clock
     * goes backward.
     */
    long startTime = 0;
    /**
     * Gives a bullet speed of 20 - 3 * 3 = 11 in escapeAngle.
     */
    double bulletPower = 3.0;
    private long lastTickTime = 0;
    private double fieldWidth;
    private double fieldHeight;
    private double bestAim = 0.0;
    private double altAim = 0.0;
    private double currentEscape = 0.0;
    /**
     * These limits are measured from a fixed 800 by 600 field, not from fieldWidth and
     * fieldHeight, and only minWallAngle uses them.
     */
    double halfPi = Math.PI / 2;
    double wallMargin = 18;
    double bottomLimit = wallMargin;
    double leftLimit = wallMargin;
    double topLimit = 600 - wallMargin;
    double rightLimit = 800 - wallMargin;
    
    public WaveSurfer(TeamRobot robot, String name) {
        this.robot = robot;
        this.name = name;
        this.fieldWidth = this.robot.getBattleFieldWidth();
        this.fieldHeight = this.robot.getBattleFieldHeight();
        this.virtualBullets = new ArrayList();
    }
    
    public long getWaveCount() {
        return this.waveCount;
    }
    
    /**
     * Drops every pending virtual bullet and every queued point, so those points never reach
     * kdTree. It then trims the oldest waves from the head until at most maxLogSize (2,400,000)
     * remain and cuts the new head's back link.
     */
    public void clearWaves() {
        this.virtualBullets.clear();
        this.pointQueue.clear();
        robot.out.println("Log size=" + this.waveCount);
        if (this.waveCount == 0) return;
        while (this.waveCount > this.maxLogSize) {
            this.firstWave = this.firstWave.next;
            this.waveCount -= 1;
        }
        this.firstWave.prev = null;
    }
    
    public void onScannedRobot(ScannedRobotEvent e){
        long t = robot.getTime() - this.startTime;
        if (t - this.lastTickTime > 1) this.skippedTicks += t - this.lastTickTime - 1;
    
        // A gap of more than 20 ticks, or a clock that has gone back as in a new round, restarts
        // relative time, so t is recomputed as 0 just below.
        if (t - this.lastTickTime > 20 || t < this.lastTickTime){
            this.startTime = robot.getTime();
            this.lastChangeTime = 0;
        }
    
        t = robot.getTime() - this.startTime;
        double distance = e.getDistance();
        double velocity = e.getVelocity();
        // Java's % keeps the sign, so the result is shifted into [0, 360): heading 350 with
        // bearing 30 gives 20, and heading 10 with bearing -30 gives -20, which becomes 340.
        double absBearing = (robot.getHeading() + e.getBearing()) % 360;
        if (absBearing < 0) absBearing += 360;
                
        // Robocode headings are compass angles with 0 pointing up and turning clockwise, so x uses
        // sine and y uses cosine.
        double posX = robot.getX() + distance * RobotMath.sinDegrees(absBearing);
        double posY = robot.getY() + distance * RobotMath.cosDegrees(absBearing);
        double impactDistance;
        
        long time = robot.getTime();
        
        // A virtual bullet counts as arrived once the distance it has travelled reaches the
        // enemy's current distance; for example, speed 11 fired 10 ticks ago gives (10 - 1) * 11 =
        // 99.
        for (Iterator iter = this.virtualBullets.iterator(); iter.hasNext();) {
            VirtualBullet vb = (VirtualBullet)iter.next();
            impactDistance = distance;
            if ((time - vb.fireTime - 1) * vb.speed >= impactDistance) {
                double hitAngle = RobotMath.angleTo(vb.originX, vb.originY, posX, posY);
                double mainError = Math.abs(RobotMath.normalizeDegrees(hitAngle - vb.mainAngle));
                double altError = Math.abs(RobotMath.normalizeDegrees(hitAngle - vb.altAngle));
                
                this.mainWeight *= 0.99;
                this.altWeight *= 0.99;
                
                // Tolerance in degrees from maxEscape as an arc: at distance 500 it is 25 / 500 =
                // 0.05 rad, about 2.86 degrees.
                double escapeAngle = Math.toDegrees(this.maxEscape / impactDistance);
                
                if (mainError < escapeAngle) {
                    this.mainWeight += 0.01;
                    this.mainHits += 1;
                }
                
                if (altError < escapeAngle) {
                    this.altWeight += 0.01;
                    this.altHits += 1;
                }
                
                // These numbers determine the speed of the rolling averages.
                this.mainError *= 0.8;
                this.altError *= 0.8;
                this.mainError += 0.2 * Math.abs(mainError);
                this.altError += 0.2 * Math.abs(altError);
                iter.remove();
            }
        }
        
        this.lastVelocity = (velocity != 0) ? velocity : this.lastVelocity;
        // Direction the enemy actually travels in, turned 180 degrees while it is reversing; for
        // example, heading 30 with negative velocity gives 210.
        double orbitalHeading = (this.lastVelocity < 0) ? (e.getHeading() + 180) % 360 : e.getHeading();
        EnemyWave wave = new EnemyWave(posX, posY, orbitalHeading, t);
        if (velocity != this.prevVelocity) this.lastChangeTime = t;
        // Ticks since the velocity last changed, capped at 40 and scaled to [0, 1]: 10 ticks gives
        // 0.25.
        double directionChangeRate = Math.min(40.0, t - this.lastChangeTime) / 40.0;
        // A sign flip or a stop records how long the previous stretch lasted, on the same 40-tick
        // scale.
        if (velocity * this.prevVelocity < 0 || velocity == 0) {
            this.flipRate = Math.min(40.0, (double)t - this.lastFlipTime) / 40.0;
            this.lastFlipTime = t;
        }
        
        double speedToActualRatio = Math.abs(velocity * Math.sin(e.getHeadingRadians() - e.getBearingRadians() + robot.getHeadingRadians())) / 8.0;
        double bias = (this.lateralBias + 1.0) / 2.0;
        // Scales distance by 800, so a distance of 400 gives 0.5.
        double gfA = Math.min(8000, e.getDistance()) / 800;
        double h = Math.min(1.5, robot.getGunHeat()) / 1.5;
        double accelerationFactor = (Math.min(2, Math.max(-1, Math.abs(velocity) - Math.abs(this.prevVelocity))) + 1) / 3;
        // Must come after every read of the previous velocity above, which is why it sits after
        // the acceleration term.
        this.prevVelocity = velocity;
        // Angle between the enemy's travel direction and the line from this robot to it, divided
        // by 180: 0 means moving straight away and 1 means moving straight toward us.
        double gfB = Math.abs(RobotMath.normalizeDegrees(orbitalHeading - robot.getHeading() - e.getBearing())) / 180.0;
        // Side of that line the enemy is circling toward, and an angle of exactly 0 counts as 1.
        double enemyDirection = (RobotMath.normalizeDegrees(orbitalHeading - robot.getHeading() - e.getBearing()) < 0) ? -1 : 1;
        wave.direction = enemyDirection;
        wave.speed = Math.abs(velocity);
        // Sign of this robot's bearing to the enemy times its own velocity, which gives -1, 0 or
        // 1.
        double lateralSpeed = RobotMath.normalizeDegrees(e.getBearing()) * robot.getVelocity();
        double advVelocity = (lateralSpeed < 0) ? -1 : ((lateralSpeed > 0) ? 1 : 0);
        double bearingRate = 0.0;
        // At t == 0 the previous heading comes from before the reset, so the rate stays 0.
        if (t > 0) {
            bearingRate = RobotMath.normalizeDegrees(this.prevHeading - e.getHeading()) / 10.0 * enemyDirection;
        }
        double gfE = (bearingRate + 1.0) / 2.0;
        this.prevHeading = e.getHeading();
        
        /*
         * Closeness of the walls ahead, behind and to either side of the enemy:
         * 0 when the wall is 400 or more away, approaching 1 next to it.
         */
        double wallClearanceX1 = 0, wallClearanceY1 = 0;
        // Walls ahead, behind and to the sides are each found the same way, by taking the nearer
        // of the vertical and the horizontal wall along that heading.
        double forward = 0.0, reverse = 0.0, left = 0.0, right = 0.0;
        
        double maxWallDistance = 400;
        
        // Due east or west never meets the top or bottom wall. Otherwise the vertical gap is
        // divided by the cosine to get the distance along the heading; for example, heading 0 at y
        // = 500 on a 600-high field gives 100.
        if (orbitalHeading == 90 || orbitalHeading == 270) wallClearanceX1 = Double.POSITIVE_INFINITY;
        else if (orbitalHeading < 90 || orbitalHeading > 270) wallClearanceX1 = (fieldHeight - posY) / RobotMath.cosDegrees(orbitalHeading);
        else wallClearanceX1 = posY / RobotMath.cosDegrees(orbitalHeading - 180);
        
        // Horizontal version: cos(heading - 90) is the sine of the heading, so due north or south
        // never meets a side wall.
        if (orbitalHeading == 180 || orbitalHeading == 0) wallClearanceY1 = Double.POSITIVE_INFINITY;
        else if (orbitalHeading < 180) wallClearanceY1 = (fieldWidth - posX) / RobotMath.cosDegrees(orbitalHeading - 90);
        else wallClearanceY1 = posX / RobotMath.cosDegrees(orbitalHeading - 180 - 90);
        
        // Uses the nearer wall, capped at maxWallDistance; a wall 100 away gives 1 - 100 / 400 =
        // 0.75.
        forward = 1 - Math.min(Math.min(wallClearanceX1, wallClearanceY1), maxWallDistance) / maxWallDistance;
        
        double reverseHeading = (orbitalHeading + 180) % 360;
        if (reverseHeading < 0) {
            reverseHeading += 360;
        }
        
        if (reverseHeading == 90 || reverseHeading == 270) wallClearanceX1 = Double.POSITIVE_INFINITY;
        else if (reverseHeading < 90 || reverseHeading > 270) wallClearanceX1 = (fieldHeight - posY) / RobotMath.cosDegrees(reverseHeading);
        else wallClearanceX1 = posY / RobotMath.cosDegrees(reverseHeading - 180);
        
        if (reverseHeading == 180 || reverseHeading == 0) wallClearanceY1 = Double.POSITIVE_INFINITY;
        else if (reverseHeading < 180) wallClearanceY1 = (fieldWidth - posX) / RobotMath.cosDegrees(reverseHeading - 90);
        else wallClearanceY1 = posX / RobotMath.cosDegrees(reverseHeading - 180 - 90);
        
        reverse = 1 - Math.min(Math.min(wallClearanceX1, wallClearanceY1), maxWallDistance) / maxWallDistance;

        // Same sign test as enemyDirection, except that 0 maps to -1, so left and right are
        // mirrored to follow the way the enemy is circling.
        double alternation = (RobotMath.normalizeDegrees(orbitalHeading - robot.getHeading() - e.getBearing()) > 0) ? 1 : -1;
        // The % can give a negative result, for example 30 - 90 = -60, which the next line turns
        // into 300.
        double leftHeading = (orbitalHeading - 90 * alternation) % 360;
        if (leftHeading < 0) leftHeading += 360;
        
        if (leftHeading == 90 || leftHeading == 270) wallClearanceX1 = Double.POSITIVE_INFINITY;
        else if (leftHeading < 90 || leftHeading > 270) wallClearanceX1 = (fieldHeight - posY) / RobotMath.cosDegrees(leftHeading);
        else wallClearanceX1 = posY / RobotMath.cosDegrees(leftHeading - 180);
        
        if (leftHeading == 180 || leftHeading == 0) wallClearanceY1 = Double.POSITIVE_INFINITY;
        else if (leftHeading < 180) wallClearanceY1 = (fieldWidth - posX) / RobotMath.cosDegrees(leftHeading - 90);
        else wallClearanceY1 = posX / RobotMath.cosDegrees(leftHeading - 180 - 90);
        
        left = 1 - Math.min(Math.min(wallClearanceX1, wallClearanceY1), maxWallDistance) / maxWallDistance;

        double rightHeading = (orbitalHeading + 90 * alternation) % 360;
        if (rightHeading < 0) rightHeading += 360;

        if (rightHeading == 90 || rightHeading == 270) wallClearanceX1 = Double.POSITIVE_INFINITY;
        else if (rightHeading < 90 || rightHeading > 270) wallClearanceX1 = (fieldHeight - posY) / RobotMath.cosDegrees(rightHeading);
        else wallClearanceX1 = posY / RobotMath.cosDegrees(rightHeading - 180);
        
        if (rightHeading == 180 || rightHeading == 0) wallClearanceY1 = Double.POSITIVE_INFINITY;
        else if (rightHeading < 180) wallClearanceY1 = (fieldWidth - posX) / RobotMath.cosDegrees(rightHeading - 90);
        else wallClearanceY1 = posX / RobotMath.cosDegrees(rightHeading - 180 - 90);
        
        right = 1 - Math.min(Math.min(wallClearanceX1, wallClearanceY1), maxWallDistance) / maxWallDistance;

        if (this.waveCount == 0){
            firstWave = wave;
            lastWave = wave;
        }
        else {
            lastWave.next = wave;
            wave.prev = lastWave;
            lastWave = wave;
        }
        
        this.waveCount++;
        
        double velBefore1 = 0.0;
        double velBefore2 = 0.0;
        double velBefore3 = 0.0;
        
        // Walks back from the new wave to the waves about 2, 4 and 8 ticks earlier. For each one
        // it projects the displacement onto the current travel direction and clamps and scales the
        // result into [0, 1].
        if (this.waveCount > 1){
            EnemyWave gfWave = lastWave;
            long gfTime = gfWave.time;

            int gfWindow = 8;
            
            double angle;
            // offset1 is the next tick distance to sample, offset2 the last one sampled.
            int offset1 = 2;
            int offset2 = 0;
            double travelled;
            
            // The walk stops at the start of the list, at a wave whose time is not earlier (a wave
            // from before a time reset), or once the 8-tick sample is taken.
            while (gfWave.prev != null && (gfWave = gfWave.prev).time < gfTime && offset2 < gfWindow){
                if (gfTime - gfWave.time >= offset1){
                    if (offset1 == 2) {
                        travelled = Math.sqrt(square(gfWave.posX - wave.posX) + square(gfWave.posY - wave.posY));
                        // pi/2 minus atan2 turns the math angle of the displacement into a compass
                        // bearing, and subtracting the heading leaves the angle whose cosine
                        // projects the displacement onto the direction of travel.
                        angle = (halfPi - Math.atan2(wave.posY - gfWave.posY, wave.posX - gfWave.posX) - Math.toRadians(wave.heading));
                        // Scales by offset1 over the actual gap to estimate a 2-tick distance. For
                        // example, 12 px straight ahead over a 3-tick gap gives 12 * 2 / 3 = 8, so
                        // the value is (8 + 3) / 19, about 0.58.
                        velBefore1 = (Math.min(16.0, Math.max(-3.0, travelled * (((double) offset1 / (gfTime - gfWave.time) * Math.cos(angle))))) + 3.0) / 19.0;
                        offset2 = 2;
                        offset1 = 4;
                    } else if (offset1 == 4) {
                        travelled = Math.sqrt(square(gfWave.posX - wave.posX) + square(gfWave.posY - wave.posY));
                        angle = (halfPi - Math.atan2(wave.posY - gfWave.posY, wave.posX - gfWave.posX) - Math.toRadians(wave.heading));
                        velBefore2 = (Math.min(32.0, Math.max(-10.0, travelled * (((double) offset1 / (gfTime - gfWave.time) * Math.cos(angle))))) + 10.0) / 42.0;
                        offset2 = 4;
                        offset1 = 8;
                    } else if (offset1 == 8) {
                        travelled = Math.sqrt(square(gfWave.posX - wave.posX) + square(gfWave.posY - wave.posY));
                        angle = (halfPi - Math.atan2(wave.posY - gfWave.posY, wave.posX - gfWave.posX) - Math.toRadians(wave.heading));
                        velBefore3 = (Math.min(64.0, Math.max(-36.0, travelled * (((double) offset1 / (gfTime - gfWave.time) * Math.cos(angle))))) + 36.0) / 100.0;
                        offset2 = 8;
                        offset1 = 0;
                    }
                }
            }
        }
        
        // The order of the values must never change between scans, because stored points are
        // compared by position.
        int idx = 0;
        this.features[idx++] = gfA;                       
        this.features[idx++] = gfB;
        this.features[idx++] = Math.abs(velocity) / 8.0;
        this.features[idx++] = velBefore1;   
        this.features[idx++] = velBefore2;    
        this.features[idx++] = velBefore3;    
        this.features[idx++] = forward;       
        this.features[idx++] = reverse;
        this.features[idx++] = directionChangeRate;
        this.features[idx++] = (enemyDirection + 1.0) / 2.0;
        this.features[idx++] = (advVelocity + 1.0) / 2.0;
        Cluster.Point point = new Cluster.Point(wave, this.features.clone());
        this.pointQueue.add(point);
        // Keeps the newest maxPoints points here and passes each older one to kdTree.
        while (this.pointQueue.size() > maxPoints) {
            this.kdTree.a((Cluster.Point)this.pointQueue.poll());
        }
        
        // Stores relative time, which is what the gap checks at the top compare against.
        this.lastTickTime = t;
    }
    
    public double aimAt(double x, double y){
        // Replays similar logged situations from the given firing position and picks the angle most of them agree on.
        if (this.lastWave == null){
            return 10000;
        }
        
        // Match angles are kept relative to the bearing from the firing point to the enemy's last
        // logged position, so angles near 0 and 360 compare correctly.
        double startAngle = RobotMath.angleTo(x, y, this.lastWave.posX, this.lastWave.posY);
        int radius = this.clusterRadius;
        // Searches with the features from the latest scan, so onScannedRobot must have run since
        // the enemy was last seen.
        Cluster cluster = this.kdTree.a(this.features.clone(), radius, distancer);
        int size = cluster.for_();
        EnemyWave[] foundWaves = new EnemyWave[size];
        double[] foundDistances = new double[size];
        
        // The arrays are filled from the last slot back, one cluster.a() call per slot.
        for (int i = size - 1; i >= 0; i--) {
            Cluster.Point point = cluster.a();
            foundDistances[i] = point.if_;
            foundWaves[i] = (EnemyWave)point.do_;
        }
        
        // Columns: relative angle (1000 marks an empty slot), tolerance, running score and the
        // weight each match adds.
        double[][] matches = new double[size][4];
        for (int i = 0; i < size; i++) {
            matches[i][0] = 1000;
        }
        
        int matchIndex = 0;
        double anglePredict = 0.0;
        double heavyScore = 0.0;
        int heavyIndex = 0;
        double angle = 0.0;
        double score = 0.0;
        
        for (int i=0; i < size && matchIndex < maxMatches; i++) {
            // escapeAngle returns infinity when a replay fails and sets currentEscape as a side
            // effect, which the next lines read, so the call must come first.
            angle = escapeAngle(foundWaves[i], x, y, false);
            if (angle < 1000) {
                angle = RobotMath.normalizeDegrees(angle - startAngle);
                matches[matchIndex][0] = angle;
                matches[matchIndex][1] = this.currentEscape;
                matches[matchIndex][2] = 1.0;
                matches[matchIndex][3] = 1.0;
                
                // A new match adds weight to each earlier match within the new match's tolerance
                // and gains weight from each earlier match within that match's tolerance. For
                // example, 2.0, 2.5 and 10 with tolerance 1 give scores 2, 2 and 1, and heavyIndex
                // stays at 0 because ties do not replace it.
                for (int k = 0; k < matchIndex; k++) {
                    if (matches[k][0] < 1000) {
                        if (Math.abs(matches[k][0] - matches[matchIndex][0]) < this.currentEscape) {
                            matches[k][2] = matches[k][2] + matches[matchIndex][3];
                            if (matches[k][2] > heavyScore) {
                                heavyScore = matches[k][2];
                                heavyIndex = k;
                            }
                        }
                        if (Math.abs(matches[matchIndex][0] - matches[k][0]) < matches[k][1]) {
                            matches[matchIndex][2] = matches[matchIndex][2] + matches[k][3];
                            if (matches[matchIndex][2] > heavyScore) {
                                heavyScore = matches[matchIndex][2];
                                heavyIndex = matchIndex;
                            }
                        }
                    }
                }

                matchIndex++;
                
                score = heavyScore / matchIndex;

                // Takes the best of the first minSamples matches as the alternative aim, once and
                // only at that moment.
                if (matchIndex == this.minSamples) {
                    double altScore = 0.0;
                    int altIndex = 0;
                    for (int k=0; k < minSamples; k++) {
                        if (matches[k][2] > altScore) {
                            altScore = matches[k][2];
                            altIndex = k;
                        }
                    }
                    
                    this.altAim = matches[altIndex][0];
                }
            }
        }
        
        if (matchIndex == 0) {
            this.missedShots += 1;
            return 10000;
        }
        
        this.bestAim = matches[heavyIndex][0];
        // With fewer than minSamples matches this call found no alternative aim of its own.
        if (matchIndex < this.minSamples) this.altAim = this.bestAim;
        // The alternative aim is chosen only when preferMain is set and it has scored more virtual
        // hits than the main aim.
        int idx = (this.preferMain && this.altHits > this.mainHits) ? 1 : 0; 
        
        if (idx == 0) this.mainShots += 1;
        else this.altShots += 1;
                        
        // Records a virtual bullet only when the gun heat will have cooled by the next tick,
        // storing both candidate angles as absolute angles from the firing point.
        if (robot.getGunHeat() <= robot.getGunCoolingRate()) {
            this.virtualBullets.add(new VirtualBullet(robot.getTime(), this.bulletPower, x, y, startAngle + this.bestAim, startAngle + this.altAim));
        }

        return startAngle + ((idx == 0) ? this.bestAim : this.altAim);
    }
    
    /**
     * Places a shooter next to the logged wave in the same position, relative to it, that the real
     * shooter has relative to the latest wave, turned by the heading difference. It steps forward
     * through later logged waves until a bullet fired from there would have reached the enemy,
     * then maps that intercept back to the real firing point. It returns infinity when the history
     * runs out, when time goes back, or when the intercept falls outside the wall margin.
     */
    private double escapeAngle(EnemyWave wave, double x, double y, boolean direct) {
        // Reset first so that a failed replay leaves a tolerance of 0.
        this.currentEscape = 0.0;
        EnemyWave w2 = wave;
        double bulletSpeed = 20.0 - 3.0 * this.bulletPower;
        double distance = RobotMath.distance(this.lastWave.posX, this.lastWave.posY, x, y);
        double bearing = RobotMath.angleTo(this.lastWave.posX, this.lastWave.posY, x, y);
        // Used only when direct is set, to mirror the firing angle across the line to the shooter.
        double r = bearing + 180;
        double ang = wave.heading - this.lastWave.heading;
        if (direct) {
            ang += 180;
        }
        // Shooter position relative to the logged wave, rotated by the difference in heading.
        double ox = wave.posX + distance * RobotMath.sinDegrees(bearing + ang);
        double oy = wave.posY + distance * RobotMath.cosDegrees(bearing + ang);
        // The bullet radius starts at one tick of travel and grows by one speed step before each
        // wave is tested, so with power 3 the first wave after the logged one is tested against
        // 22.
        double distanceToWave = bulletSpeed;
        double off = 0.0;
                    
        do {
            w2 = w2.next;
            // A later wave with an earlier time belongs to a history restarted by a time reset, so
            // the replay stops there.
            if (w2 == null || w2.time < wave.time) return Double.POSITIVE_INFINITY;
            distanceToWave += bulletSpeed;
            off = RobotMath.squaredDistance(ox, oy, w2.posX, w2.posY);
        } while (square(distanceToWave) < off);
                    
        // off becomes the distance from the virtual shooter to the intercept. Subtracting ang
        // turns the bearing back into the present frame.
        off = Math.sqrt(off);
        double fireAngle = RobotMath.angleTo(ox, oy, w2.posX, w2.posY) - ang;
        
        if (direct) fireAngle = 2.0 * r - fireAngle;
                    
        ox = x + off * RobotMath.sinDegrees(fireAngle);
        oy = y + off * RobotMath.cosDegrees(fireAngle);
                    
        if (ox < this.wallMargin || ox > this.fieldWidth - this.wallMargin || oy < this.wallMargin || oy > this.fieldHeight - this.wallMargin) {
            return Double.POSITIVE_INFINITY;
        } else {
            // Tolerance for grouping matches in aimAt, on the same arc basis as in onScannedRobot.
            // The returned angle can still be negative after the %.
            this.currentEscape = Math.toDegrees(this.maxEscape / off);
            return (fireAngle % 360);
        }
    }
	
    /**
     * Draws each pending virtual bullet as a line from its origin to its current travelled
     * distance: bright red for the main angle and dark red for the alternative.
     */
    public void onPaint(Graphics2D g) {
        g.setColor(Color.RED);
        Iterator it = this.virtualBullets.iterator();
        while (it.hasNext()) {
            VirtualBullet vb = (VirtualBullet) it.next();
            double dist = (robot.getTime() - vb.fireTime - 1) * vb.speed;
            g.setColor(Color.RED);
            g.drawLine((int)vb.originX, (int)vb.originY, (int)(vb.originX + dist * RobotMath.sinDegrees(vb.mainAngle)), (int)(vb.originY + dist * RobotMath.cosDegrees(vb.mainAngle)));
            g.setColor(Color.RED.darker().darker());
            g.drawLine((int)vb.originX, (int)vb.originY, (int)(vb.originX + dist * RobotMath.sinDegrees(vb.altAngle)), (int)(vb.originY + dist * RobotMath.cosDegrees(vb.altAngle)));
        }
    }
    
    /**
     * Shannon entropy in bits of the counts taken as proportions: {1, 1} gives 1. Zero counts are
     * skipped, so all-zero stats give 0.
     */
    public static final double entropy(double[] stats) {
        double totCounts = 0.0;
        for (int i = 0; i < stats.length; i++) {
            totCounts += stats[i];
        }
        
        double entropy = 0.0;
        for (int i = 0; i < stats.length; i++) {
            if (stats[i] != 0) entropy += -stats[i] / totCounts * Math.log(stats[i] / totCounts) / Math.log(2);
        }
        
        return entropy;
    }
    
    public static final double log2(int x) {
        return Math.log(x) / Math.log(2);
    }
    
    /**
     * Works in radians, unlike the rest of the class, and uses this robot's own position. It takes
     * the smallest wallAngle over the four walls, each heading turned to that wall's frame.
     */
    double minWallAngle(double velocity, double heading, int direction) {
        return Math.min(Math.min(Math.min(wallAngle(this.topLimit - this.robot.getY(), velocity, heading - this.halfPi, direction), wallAngle(this.rightLimit - this.robot.getX(), velocity, heading + Math.PI, direction)), wallAngle(this.robot.getY() - bottomLimit, velocity, heading + this.halfPi, direction)), wallAngle(this.robot.getX() - this.leftLimit, velocity, heading, direction));
    }
    
    /**
     * Gives infinity when the wall is at least power away. Otherwise it combines acos(-direction *
     * distance / power) with the heading and normalizes the result into [0, 2pi).
     */
    double wallAngle(double distance, double power, double heading, int direction) {
        if (power <= distance) return Double.POSITIVE_INFINITY;
        return normalizeAngle(direction * (Math.acos(-direction * distance / power) + direction * this.halfPi - heading));
    }
    
    /**
     * Divides by the largest possible entropy for that many bins, so {2, 2, 2, 2} gives 2 / 2 = 1.
     */
    public static final double normalizedEntropy(double[] stats) {
        return entropy(stats) / log2(stats.length);
    }
        
    private static final double square(double x) {
        return x * x;
    }
    
    /**
     * Adds turns until the angle is not negative, then the % brings it into [0, 2pi).
     */
    private static final double normalizeAngle(double angle) {
        while (angle < 0) {
            angle += 2 * Math.PI;
        }
        return (angle % (2 * Math.PI));
    }
    
    /**
     * One scan of the enemy. heading is the orbital heading and time is relative scan time, with
     * prev and next linking the history in scan order.
     */
    private final class EnemyWave {     
        public double posX = 0.0;
        public double posY = 0.0;
        public double heading = 0.0;
        public double direction = 0.0;
        public double speed = 0.0;
        public long time = 0L;
        public EnemyWave prev;
        public EnemyWave next;
        
        public EnemyWave(double posX, double posY, double heading, long time) {
            this.posX = posX;
            this.posY = posY;
            this.heading = heading;
            this.time = time;
        }
    }

    /**
     * A shot recorded for scoring only. Speed follows Robocode's 20 - 3 * power, and both angles
     * are absolute from the origin.
     */
    private final class VirtualBullet {
        public long fireTime;
        public double power;
        public double speed;
        public double originX;
        public double originY;
        public double mainAngle;
        public double altAngle;
        
        public VirtualBullet(long fireTime, double power, double originX, double originY, double mainAngle, double altAngle) {
            this.power = power;
            this.speed = 20.0 - 3.0 * this.power;
            this.fireTime = fireTime;
            this.originX = originX;
            this.originY = originY;
            this.mainAngle = mainAngle;
            this.altAngle = altAngle;
        }
    }
    
}
