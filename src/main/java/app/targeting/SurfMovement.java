/*
 * Moves the robot by anti-gravity: whenever it reaches its current destination, it scores 50
 * candidate points on a circle around that destination and drives to the cheapest. Costs come from
 * alive opponents weighted by energy, nearby teammates, expanding waves placed at opponents judged
 * to be firing, walls, and a short history of spots where such firing was seen. The per-enemy
 * counters and nearestDistance written in the first loop feed the fired test and the enemy cost
 * term in the same tick. Between re-plans execute keeps calling goTo toward the stored
 * destination.
 */
package app.targeting;

import java.util.ArrayList;
import java.util.Iterator;

import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.TeamRobot;

public class SurfMovement extends RobotComponent{
	/* Variables for anti-gravity data	 */
	private long lastTick = 0;
	private long lastBulletTime = 0;
	private double bulletHeading = 0.0;
	private double gravityHeading = 0.0;
	private double moveDistance = 200.0;
	/**
	 * x,y is the destination; execute re-plans only once the robot is within 10 of it.
	 */
	private double y;
	private double x;
	private static double halfRobotWidth;
	private static double fieldWidth;
	private static double fieldHeight;
	ArrayList waves;
	/**
	 * Up to gravHistorySize positions where enemies were judged to fire, newest at index 0; only
	 * the first visitedNum entries count.
	 */
	private double[] visitedX;
	private double[] visitedY;
	private double[] gravHistory;
	private int gravHistorySize = 4;
	private int visitedNum = 0;
	private boolean teammatesInBattle = false;
	String hitByName = "";
	
	public SurfMovement(TeamRobot r, RadarController host){
		super(r, host);
		waves = new ArrayList();
		visitedX = new double[gravHistorySize];
		visitedY = new double[gravHistorySize];
		gravHistory = new double[gravHistorySize];
		// Static, so every instance shares the last constructed robot's sizes.
		halfRobotWidth = robot.getWidth()/2.0;
		fieldWidth = robot.getBattleFieldWidth();
		fieldHeight = robot.getBattleFieldHeight();
		if(r.getTeammates() != null){
			teammatesInBattle = r.getTeammates().length > 0;
		}
	}
	
	@Override
	public void onActivate(){
		for (int i=0; i<gravHistorySize; i++){
			visitedX[i] = fieldWidth/2.0;
			visitedY[i] = fieldHeight/2.0;
		}
		visitedNum = 0;
		// Setting the destination to the current spot makes the first execute after tick 10
		// re-plan at once.
		x = robot.getX();
		y = robot.getY();
		hitByName = "";
		lastBulletTime = -1000;
		waves.clear();
	}
	
	@Override
	public void onHitRobot(HitRobotEvent e){
		// Same trick after a collision: the next execute sees the destination reached and
		// re-plans.
		x = robot.getX();
		y = robot.getY();
	}
	
	@Override
	public void onHitByBullet(HitByBulletEvent e){
		hitByName = e.getName();
		lastBulletTime = robot.getTime();
		bulletHeading = e.getHeading();
		
	}
	
	@Override
	public void execute(){
		double robotX = robot.getX();
		double robotY = robot.getY();
		if (robot.getTime() < 10){
			return;
		}
		
		int enemyFired = 0;
		double mySideTresh = 90.0;
		Iterator eI = host.values().iterator();
		
		// Only runs while the destination is reached; for each alive opponent it rebuilds
		// toward/away tallies and nearestDistance before deciding whether it fired.
		while (RobotMath.distanceTo(robot,x,y) < 10 && eI.hasNext()){
			EnemyState e = (EnemyState)eI.next();
			e.nearTowardCount = 0;
			e.nearAwayCount = 0;
			e.towardCount = 0;
			e.awayCount = 0;
			
			if (e.alive){
				e.nearestDistance = 1200.0;
				if (!robot.isTeammate(e.fullName)){
					double dist = RobotMath.distance(robotX, robotY, e.x, e.y);
					
					if (dist < 600.0){
						double angle = RobotMath.angleTo(e.x, e.y, robotX,robotY);
						double absAngle = Math.abs(RobotMath.normalizeDegrees(e.heading - angle));
						// An absAngle below 90 means the enemy's heading points at us; exactly 90
						// counts neither way.
						if (absAngle < mySideTresh){
							e.towardCount++;
						} else if (absAngle > 180.0 - mySideTresh){
							e.awayCount++;
						}
						if (dist < 300.0){
							if (absAngle < mySideTresh){
								e.nearTowardCount++;
							} else if (absAngle > 180.0 - mySideTresh){
								e.nearAwayCount++;
							}
						}
					}
					for (EnemyState e2: host.values()){
						if (e2.alive && e2 != e){
							// With no teammates in battle every other robot counts; with teammates
							// only our own teammates do.
							if (!teammatesInBattle||robot.isTeammate(e2.fullName)){
								double dist2 = Math.max(100.0, RobotMath.distance(e.x, e.y, e2.x, e2.y));
								if (dist2 < e.nearestDistance){
									e.nearestDistance = dist2;
								}
								if (dist2 < 600.0){
									double angle = RobotMath.angleTo(e.x, e.y, e2.x, e2.y);
									double absAngle = Math.abs(RobotMath.normalizeDegrees(e.heading - angle));
									if (absAngle < mySideTresh){
										e.towardCount++;
									} else if (absAngle > 180.0 - mySideTresh){
										e.awayCount++;
									}
									if (dist2 < 300.0){
										if (absAngle < mySideTresh){
											e.nearTowardCount++;
										} else if (absAngle > 180.0 - mySideTresh){
											e.nearAwayCount++;
										}
									}
								}
							}
						}
					}
					
					e.fired = false;
					
					if (RobotMath.distanceTo(robot, x, y) < 10){
						// An enemy counts as firing at us, and gets a wave at its position, when
						// we are less than 100 farther than its nearest other robot: nearest 250
						// and dist 320 qualifies, dist 360 does not.
						if (e.nearestDistance + 100.0 > dist){
							e.fired = true;
							enemyFired++;
							waves.add(new SurfMovement.EnemyWave(e.x, e.y, robot.getTime()));
						}
					}
				}
			}
			
		}

	if (RobotMath.distanceTo(robot, x, y) < 10){
		int num = 50;
		double[] costs = new double[num];
		double[] x2 = new double[num];
		double[] y2 = new double[num];
		double k;
		double maxVar;
		maxVar = 1200.0;
		EnemyState e;
		for (Iterator i = host.values().iterator(); i.hasNext();){
			e = (EnemyState)i.next();
			if (e.alive){
				if (!robot.isTeammate(e.fullName)){
					k = RobotMath.distanceTo(robot, e.x, e.y);
					if (k < maxVar){
						maxVar = k;
					}

				}

			}

		}
		
		// No opponent closer than 1200: orbit the field center. On an 800x600 field the radius is
		// min(300-50, at least 300) = 250, and the target is 10 degrees further round from the
		// robot's current angle.
		if (maxVar == 1200.0){
			double centerX = robot.getBattleFieldWidth()/2.0;
			double centerY = robot.getBattleFieldHeight()/2.0;
			double heading = RobotMath.angleTo(centerX, centerY, robot.getX(), robot.getY());
			double dist = Math.min(Math.min(centerX, centerY)-50.0, Math.max((RobotMath.distance(centerX, centerY, robot.getX(), robot.getY()) - 50), 300.0));
			x = centerX+dist*RobotMath.sinDegrees(heading+10.0);
			y = centerY+dist*RobotMath.cosDegrees(heading+10.0);
			RobotMath.goTo(robot, x, y);
			return;

		} else {
			maxVar = Math.min(Math.max(maxVar, 200.0), 600.0);
			// Step length is random below half the clamped nearest-enemy distance, so between 0
			// and 300.
			moveDistance = (Math.random()*maxVar)/2;
			Iterator i2 = waves.iterator();
			while(i2.hasNext()){
				SurfMovement.EnemyWave e2 = (SurfMovement.EnemyWave)i2.next();
				// Drops a wave once its radius, growing 11 per tick, has passed the robot's
				// current position.
				if (RobotMath.distance(robotX, robotY, e2.waveX, e2.waveY) < 11*(robot.getTime() - e2.fireTime)){
					i2.remove();
				}
			}
			
			for (int i = 0; i < num; i++){
				costs[i] = 0.0;
				// Angles step by i/49*360, so the first and last candidates both point at 0
				// degrees.
				double k2 = (double)i/(num-1);
				double angle = k2*360.0;
				x2[i] = x + moveDistance*RobotMath.sinDegrees(angle);
				y2[i] = y + moveDistance*RobotMath.cosDegrees(angle);
				
				for (int j = 0; j < visitedNum; j++){
					// Each remembered firing spot repels by its enemy count over squared distance.
					costs[i] += gravHistory[j]/Math.pow(RobotMath.distance(x2[i], y2[i], visitedX[j], visitedY[j]), 2.0);
				}
				
				// Any point within a full robot width of a wall is ruled out with infinite cost.
				if ((x2[i] < 2.0*halfRobotWidth)||(x2[i] > fieldWidth - 2.0*halfRobotWidth)||(y2[i] < 2.0*halfRobotWidth)
				  ||(y2[i] > fieldHeight - 2.0*halfRobotWidth)){
					costs[i] = Double.POSITIVE_INFINITY;
				} else {
					for (Iterator i3 = host.values().iterator(); i3.hasNext();){
						EnemyState e3 = (EnemyState)i3.next();
						if (e3.alive){
							double dist = RobotMath.distance(e3.x, e3.y, x2[i], y2[i]);
							if (!robot.isTeammate(e3.fullName)){
								double denominator = dist;
								// Halving the distance quadruples the cost for points nearer than
								// the enemy's nearest robot plus 100.
								if (dist < e3.nearestDistance + 100.0){
									denominator /= 2.0;
								}
								
								if (dist < Math.max(e3.nearestDistance + 100.0, 1000.0)){
									costs[i] += (e3.lastEnergy / (denominator*denominator));
								}
								Iterator i4 = waves.iterator();
								
								// Wave terms sit inside the enemy loop, so each wave is added once
								// per alive opponent.
								while (i4.hasNext()){
									SurfMovement.EnemyWave e4 = (SurfMovement.EnemyWave)i4.next();
									
									double waveAngle = Math.abs(RobotMath.normalizeDegrees(angle - RobotMath.angleTo(robotX, robotY, e4.waveX, e4.waveY)));

									// Moving perpendicular to a wave source costs nothing;
									// waveAngle 45 gives factor 0.5 and cost 10*0.25/160000, and
									// moving straight away (180) weighs 5 instead of 10.
									double angleFactor = Math.abs(waveAngle - 90) / 90.0;
									costs[i] += ((waveAngle > 90.0)?5.0:10.0)*Math.pow(angleFactor, 2.0)/160000.0;
									
								}
							} else if (dist < 500.0){
								// Teammates within 500 push us away with a fixed weight of 200.
								costs[i] += 200.0/(dist*dist);
							}
						}
					}
				}
			}

			// Starting from a random index with a strict less-than test keeps that random pick on
			// ties, including when every cost is infinite.
			int minI = (int)(Math.random()*num);
			double minCost = costs[minI];
			
			for (int i = 1; i < num; i++){
				if (costs[i] < minCost){
					minCost = costs[i];
					minI = i;
				}
			}

			gravityHeading = RobotMath.angleTo(x, y, x2[minI], y2[minI]);
			x = x2[minI];
			y = y2[minI];
			if (enemyFired > 0){
				// Shifts the ring down one slot, discarding the oldest, and stores this position
				// weighted by the number of enemies that fired.
				for (int i = gravHistorySize - 2; i >= 0; i--){
					visitedX[i+1] = visitedX[i];
					visitedY[i+1] = visitedY[i];
					gravHistory[i+1] = gravHistory[i];
				}

				visitedX[0] = robotX;
				visitedY[0] = robotY;
				gravHistory[0] = enemyFired;
				visitedNum = Math.min(gravHistorySize, visitedNum+1);
			} else {
				// A quiet re-plan forgets the oldest remembered firing spot.
				visitedNum = Math.max(0, visitedNum-1);
			}
		
		}
	
	}
	// Runs every tick after tick 10, steering toward the stored destination even when nothing was
	// re-planned.
	RobotMath.goTo(robot, x, y);
	}
	
	/**
	 * Expanding circle from an assumed shot, known by its origin and the tick it was created.
	 */
	class EnemyWave {
			double waveX;
			double waveY;
			long fireTime;
		
			EnemyWave(double x, double y, long time){
				this.waveX = x;
				this.waveY = y;
				this.fireTime = time;
			}	
	}
}
