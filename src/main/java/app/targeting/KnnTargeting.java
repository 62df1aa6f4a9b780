package app.targeting;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

import simonton.utils.Cluster;
import simonton.utils.Distancer;
import simonton.utils.MyTree;

/**
 * Records each scan as a node in a time-ordered list and as a feature vector in a tree. New
 * situations are matched against past ones, and the matched movement is replayed to produce firing
 * angles.
 */
public class KnnTargeting {
    private TeamRobot robot;
    String name;
	private int maxWaveCount = 240000;
	private int neighbours = 50;
	private int maxCandidates = 10;
	private double botWidth = 20;
    private boolean useAngleWeighting = true;
    private double maxDistance = 300;
	private static int dimensions = 9;
	private double[] features = new double[dimensions];
	private MyTree tree = new MyTree(dimensions, 20, 8.0, 1000);
	private Queue points = new LinkedList();
	private int maxPoints = 10;
	private Distancer distancer = new Distancer();
	public WaveNode head;
	public WaveNode tail;
	public int waveCount = 0;
	public double averageLikelihood = 0;
	private double bearingDirection = 1;
	long lastTime = 0;
	private long lastUpdateTime = 0;
	double bulletPower = 3;
    private double fieldWidth, fieldHeight;
	public KnnTargeting(TeamRobot b, String n)
	{
		robot = b;
		name = n;
		fieldWidth = robot.getBattleFieldWidth();
		fieldHeight = robot.getBattleFieldHeight();
	}
    public long getWaveCount()
    {
    	return waveCount;
    }
    /**
     * After the early return, head is non-null, so the trim loop can follow head.next. The loop
     * drops the oldest nodes until at most maxWaveCount remain, and clearing head.prev ends backward
     * walks at the new head.
     */
    public void reset()
    {
		lastTime = 0;
		lastUpdateTime = 0;
    	points.clear();
    	if (waveCount == 0)
    		return;
    	while (waveCount > maxWaveCount) {
			head = head.next;
			waveCount--;
		}
		head.prev = null;
    }
	/**
	 * Computes the scanned position, sends it to teammates, and records it locally. A failed
	 * broadcast is only logged and does not stop the local record.
	 */
	public void scanAndBroadcast(ScannedRobotEvent e, EnemyState es)
	{
        double absBearing = robot.getHeading() + e.getBearing();
		double distance = e.getDistance();
		double speed = e.getVelocity();
		double hx = robot.getX();
		double hy = robot.getY();
        double thx = hx + distance * RobotMath.sinDegrees(absBearing);
        double thy = hy + distance * RobotMath.cosDegrees(absBearing);
        long time = e.getTime();
        double heading = e.getHeading();
        double energy = e.getEnergy();
        LogEntry logEntry = new LogEntry(e.getName(), time, thx, thy, heading, speed, energy);
        try {
        	robot.broadcastMessage(logEntry);
        } catch (IOException ex) {
         	robot.out.println("error sending message");
        }
        /***
         * This is our own message, so it is always added.
         */
        addWave(logEntry, es, false);
	}
	/***
	 * Appends the logged position as a wave node and stores its feature vector in the tree.
	 * Times are taken relative to lastTime, which is reset when the time jumps by more
	 * than 20 ticks or goes back. With mustBeNew, entries not newer than the last one are skipped.
	 */
	public void addWave(LogEntry le, EnemyState es, boolean mustBeNew)
	{
		// Wave times are relative to lastTime. A jump of more than 20 ticks, or a step backwards,
		// restarts the base at this entry's time.
		long dt = le.time - lastTime;
		if (mustBeNew && dt <= lastUpdateTime)
			return;
		if (dt - lastUpdateTime > 20 || dt < lastUpdateTime) {
			lastTime = le.time;
		}
		long time = le.time - lastTime;
		double speed = le.speed;
		// A zero speed keeps the previous sign, so a stopped robot keeps its last orientation.
		if (speed != 0)
			bearingDirection = speed;
		double posX = le.posX;
		double posY = le.posY;
		double heading = le.heading;
        if (bearingDirection < 0)
        	heading = (heading + 180) % 360;
    	WaveNode w = new WaveNode(posX, posY, heading, time);
    	double others = robot.getOthers();
        double posDelta = heading - RobotMath.angleTo(fieldWidth/2, fieldHeight/2, posX, posY);
        double direction = RobotMath.normalizeDegrees(posDelta) > 0 ? 1 : -1;
    	double dist1 = 0;
    	double dist2 = 0;
    	double distance = 0;
    	double dist11 = 0;
    	double dist12 = 0;
    	double distance1 = 0;
    	double dists1 = 0;
    	double dists2 = 0;
    	double distances = 0;
    	double proj;  	
    		if (heading == 90 || heading == 270)
    			// moving parallel to the top and bottom walls
    			dist1 = Double.POSITIVE_INFINITY;
    		else if (heading < 90 || heading > 270)
    			// heading up; distance to the top wall
    			dist1 = (fieldHeight - posY)/RobotMath.cosDegrees(heading);
    		else
    			// heading down; distance to the bottom wall
    			dist1 = posY/RobotMath.cosDegrees(heading - 180);
	    	if (heading == 180 || heading == 0)
    			// moving parallel to the side walls
    			dist2 = Double.POSITIVE_INFINITY;
    		else if (heading < 180)
    			// heading right; distance to the right wall
    			dist2 = (fieldWidth - posX)/RobotMath.cosDegrees(heading - 90);
    		else
    			// heading left; distance to the left wall
    			dist2 = posX/RobotMath.cosDegrees(heading - 180 - 90);
    		// distance along the heading to the wall ahead, capped at maxDistance
    		distance = Math.min(Math.min(dist1, dist2), maxDistance);
    		proj = (heading + 180)%360;
    		if (proj < 0)
    			proj += 360;
    		if (proj == 90 || proj == 270)
    			// moving parallel to the top and bottom walls
    			dist11 = Double.POSITIVE_INFINITY;
    		else if (proj < 90 || proj > 270)
    			// heading up; distance to the top wall
    			dist11 = (fieldHeight - posY)/RobotMath.cosDegrees(proj);
    		else
    			// heading down; distance to the bottom wall
    			dist11 = posY/RobotMath.cosDegrees(proj - 180);
	    	if (proj == 180 || proj == 0)
    			// moving parallel to the side walls
    			dist12 = Double.POSITIVE_INFINITY;
    		else if (proj < 180)
    			// heading right; distance to the right wall
    			dist12 = (fieldWidth - posX)/RobotMath.cosDegrees(proj - 90);
    		else
    			// heading left; distance to the left wall
    			dist12 = posX/RobotMath.cosDegrees(proj - 180 - 90);
    		// distance to the wall behind, capped at maxDistance
    		distance1 = Math.min(Math.min(dist11, dist12), maxDistance);
    		proj = (heading - 90d*direction)%360;
    		if (proj < 0)
    			proj += 360;
    		if (proj == 90 || proj == 270)
    			// moving parallel to the top and bottom walls
    			dists1 = Double.POSITIVE_INFINITY;
    		else if (proj < 90 || proj > 270)
    			// heading up; distance to the top wall
    			dists1 = (fieldHeight - posY)/RobotMath.cosDegrees(proj);
    		else
    			// heading down; distance to the bottom wall
    			dists1 = posY/RobotMath.cosDegrees(proj - 180);
	    	if (proj == 180 || proj == 0)
    			// moving parallel to the side walls
    			dists2 = Double.POSITIVE_INFINITY;
    		else if (proj < 180)
    			// heading right; distance to the right wall
    			dists2 = (fieldWidth - posX)/RobotMath.cosDegrees(proj - 90);
    		else
    			// heading left; distance to the left wall
    			dists2 = posX/RobotMath.cosDegrees(proj - 180 - 90);
    		// distance to the wall to the side, capped at maxDistance
    		distances = Math.min(Math.min(dists1, dists2), maxDistance);
    	// Nodes are appended at the tail, so the list runs oldest to newest and prev always points
    	// to an earlier entry.
    	if (waveCount == 0) {
			head = w;
			tail = w;
		} else {
			tail.next = w;
			w.prev = tail;
			tail = w;
		}
		waveCount += 1;
		double tan_sum8 = 0;
		double tan_sum16 = 0;
		double tan_sum32 = 0;
		double vel8 = 0;
		double vel16 = 0;
		if (waveCount > 1) {
			WaveNode waveLater = tail;
			WaveNode waveEarly = waveLater;
			long time0 = waveLater.time;
			long totalTime = 0;
			long timeThreshold = 8;
			// The walk goes back from the newest node until it reaches the head, a node not
			// earlier than time0, or 32 ticks of history. Each threshold of 8, 16 and 32 ticks
			// fills one feature once, and the first node at or beyond it is used.
			while (waveEarly.prev != null && (waveEarly = waveEarly.prev).time < time0 && totalTime < 32) {
				long currentTime = time0 - waveEarly.time;
				if (currentTime >= timeThreshold) {
					if (timeThreshold == 8) {
						double travelDistance = Math.sqrt(square(waveEarly.posX - w.posX) + square(waveEarly.posY - w.posY))*currentTime;
						double vel = travelDistance / timeThreshold;
						if (this.useAngleWeighting) {
				            double angleFromNearWave = Math.atan2(w.posY - waveEarly.posY, w.posX - waveEarly.posX);
							// The value is clamped and shifted into the range 0..1. For example,
							// -36 maps to 0 and 64 maps to 1.
							vel = (Math.min(64, Math.max(-36, vel * Math.cos((Math.PI/2) - angleFromNearWave - Math.toRadians(w.heading)))) + 36) / 100;
						}
						tan_sum8 = vel;
						totalTime = timeThreshold;
						timeThreshold = 16;
						continue;
					}
					if (timeThreshold == 16) {
						double travelDistance = Math.sqrt(square(waveEarly.posX - w.posX) + square(waveEarly.posY - w.posY))*currentTime;
						double vel = travelDistance / timeThreshold;
						if (this.useAngleWeighting) {
				            double angleFromNearWave = Math.atan2(w.posY - waveEarly.posY, w.posX - waveEarly.posX);
							vel = (Math.min(128, Math.max(-100, vel * Math.cos((Math.PI/2) - angleFromNearWave - Math.toRadians(w.heading)))) + 100) / 228;
						}
						tan_sum16 = vel;
						totalTime = timeThreshold;
						timeThreshold = 32;
						continue;
					}
					if (timeThreshold == 32) {
						double travelDistance = Math.sqrt(square(waveEarly.posX - w.posX) + square(waveEarly.posY - w.posY))*currentTime;
						double vel = travelDistance / timeThreshold;
						if (this.useAngleWeighting) {
				            double angleFromNearWave = Math.atan2(w.posY - waveEarly.posY, w.posX - waveEarly.posX);
							vel = (Math.min(256, Math.max(-228, vel * Math.cos((Math.PI/2) - angleFromNearWave - Math.toRadians(w.heading)))) + 228) / 484;
						}
						tan_sum32 = vel;
						totalTime = timeThreshold;
						timeThreshold = 64;
						continue;
					}
					// The results of the 64 and 128 tick steps are not stored in any feature.
					if (timeThreshold == 64) {
						double travelDistance = RobotMath.distance(waveEarly.posX, waveEarly.posY, w.posX, w.posY)*currentTime;
						double vel = travelDistance / timeThreshold;
						if (this.useAngleWeighting) {
				            double angleFromNearWave = Math.atan2(w.posY - waveEarly.posY, w.posX - waveEarly.posX);
							vel = Math.min(512, Math.max(-484, vel * Math.cos((Math.PI/2) - angleFromNearWave - Math.toRadians(w.heading))));
						}
						totalTime = timeThreshold;
						timeThreshold = 128;
						continue;
					}
					if (timeThreshold == 128) {
						double travelDistance = RobotMath.distance(waveEarly.posX, waveEarly.posY, w.posX, w.posY)*currentTime;
						double vel = travelDistance / timeThreshold;
						if (this.useAngleWeighting) {
				            double angleFromNearWave = Math.atan2(w.posY - waveEarly.posY, w.posX - waveEarly.posX);
							vel = Math.min(1024, Math.max(-1024, vel * Math.cos((Math.PI/2) - angleFromNearWave - Math.toRadians(w.heading))));
						}
						totalTime = timeThreshold;
						timeThreshold = 0;
						continue;
					}
				}
			}
		}
		// Features are weighted by their multipliers, so shorter-term velocity and the wall-ahead
		// distance count more in the neighbour distance.
		int index = 0;
		features[index++] = Math.abs(speed);
		features[index++] = tan_sum8*4;
		features[index++] = tan_sum16*2;
		features[index++] = tan_sum32;
		features[index++] = (distance/maxDistance)*8;
		features[index++] = (distance1/maxDistance)*4;
		features[index++] = (distances/maxDistance)*2;
		features[index++] = (others/10)*2;
		features[index++] = (es.nearestDistance/200);
		// The array is cloned because features is reused for every entry and is also the query in
		// getCandidates.
		Cluster.Point point = new Cluster.Point(w, features.clone());
		points.add(point);
		// Points reach the tree only after maxPoints newer ones exist. This keeps the latest
		// entries, which have little following movement to replay, out of the matches.
		while (points.size() > maxPoints) {
			tree.a((Cluster.Point)points.poll());
		}
		lastUpdateTime = time;
	}
	public double[][] getCandidates(double myX, double myY)
	{
        // With no waves recorded, an empty array is returned.
        if (tail == null) {
			return new double[][]{};
		}
		// The query is the feature vector of the most recent entry.
		Cluster clu = tree.a(features.clone(), neighbours, distancer);
		int cins = clu.for_();
		WaveNode[] ws = new WaveNode[cins];
		double[] ds = new double[cins];
		// The cluster is read into the arrays in reverse index order.
		for (int i = cins - 1; i >= 0; i--) {
			Cluster.Point point = clu.a();
			ds[i] = point.if_;
			ws[i] = (WaveNode)point.do_;
		}
		double[][] res = new double[neighbours][4];
		for (int i = 0; i < cins; i += 1) {
			res[i][0] = 1000;
			res[i][1] = 0;
			res[i][2] = 0;
		}
		int rcount = 0;
		// Each kept row holds the firing angle, the angular width in degrees, and 1/distance
		// twice. At most maxCandidates rows are kept, and neighbours that find no in-field hit
		// point are skipped.
		for (int i = 0; i < cins && rcount < maxCandidates; i += 1) {
			double ts = firingAngle(ws[i], myX, myY);
			if (ts < 1000) {
				res[rcount][0] = ts;
				res[rcount][1] = lastFactor;
				res[rcount][2] = 1/lastDistance;
				res[rcount][3] = 1/lastDistance;
				rcount += 1;
			}
		}
		// The result is trimmed to the filled rows, so its length is rcount.
		double[][] ret = new double[rcount][4];
		for (int i = 0; i < rcount; i += 1) {
			for (int j = 0; j < 4; j += 1)
				ret[i][j] = res[i][j];
		}
		return ret;
	}
	private double lastFactor = 0;
	private double lastDistance = 0;
	// Replays the movement that followed the matched wave relative to our position;
	// returns the firing angle, or infinity if no hit point inside the field is found.
    private double firingAngle(WaveNode w, double myX, double myY) {
		lastFactor = 0;
		WaveNode tw = w;
        // With bulletPower 3 this gives 11 units per tick for the wave.
        double bulletSpeed = 20 - 3*bulletPower;
        long curTime = robot.getTime();
        long dt = (curTime - lastTime - tail.time);
        double dist1 = RobotMath.distance(tail.posX, tail.posY, myX, myY);
        double angle1 = RobotMath.angleTo(tail.posX, tail.posY, myX, myY);
        double heading1 = w.heading - tail.heading;
        double tx = tw.posX + dist1*RobotMath.sinDegrees(angle1 + heading1);
        double ty = tw.posY + dist1*RobotMath.cosDegrees(angle1 + heading1);
        // The steps below compare squared distances, so the first previous distance is squared too.
        dist1 = square(dist1);
        // The wave starts behind by the ticks already elapsed since the newest entry, minus one.
        double edist = -bulletSpeed*(dt - 1);
        double d = 0;
        double pedist;
        double pd;
        // Steps forward through the nodes that followed the match until the wave radius reaches
        // the replayed position. The search fails when the list ends or time goes backwards.
        do {
			tw = tw.next;
			if (tw == null || tw.time < w.time)
				return Double.POSITIVE_INFINITY;
			else {
				pedist = edist;
				edist += bulletSpeed*(tw.time - tw.prev.time);
				pd = dist1;
				dist1 = RobotMath.squaredDistance(tx, ty, tw.posX, tw.posY);
			}
		} while (square(edist) < dist1);
        pd = Math.sqrt(pd);
        d = Math.sqrt(dist1);
        double tx1 = tw.posX;
        double ty1 = tw.posY;
        double ptx1 = tw.prev.posX;
        double pty1 = tw.prev.posY;
        double dd = d - pd;
        // Linear interpolation between the last two nodes gives the fraction t at which the wave
        // and the position meet.
        double t = (pd - pedist)/(edist - pedist - dd);
        d = d - t*dd;
        double ptx = ptx1 + (tx1 - ptx1)*t;
        double pty = pty1 + (ty1 - pty1)*t;
        double theta1 = RobotMath.angleTo(tx, ty, ptx, pty);
        double ox = myX + d*RobotMath.sinDegrees(theta1 - heading1);
        double oy = myY + d*RobotMath.cosDegrees(theta1 - heading1);
        // Positions within 18 of a wall are rejected, since the robot's centre cannot be there.
        if (ox < 18 || ox > fieldWidth - 18 || oy < 18 || oy > fieldHeight - 18)
        		return Double.POSITIVE_INFINITY;
        // This is the half-width in degrees of a 20-unit robot at distance d. For example, at d =
        // 200 it is 0.1 rad, about 5.73 degrees.
        lastFactor = Math.toDegrees(botWidth/d);
        lastDistance = d;
        return (theta1 - heading1);
    }
     private final static double square(double v) {
        return v*v;
    }
    /**
     * A doubly linked node holding one logged position, heading and relative time.
     */
    private final class WaveNode { 
		public double posX = 0;
        public double posY = 0;
        public double heading = 0;
        public long time = 0;
		public WaveNode prev;
		public WaveNode next;
		
		public WaveNode(double ax, double ay, double ah, long at)
		{
			posX = ax;
			posY = ay;
			heading = ah;
			time = at;
		}
	}
}
