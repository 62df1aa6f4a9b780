/*
 * Chooses bullet power and aim, switching between a WaveSurfer per enemy when one opponent remains
 * and a KnnTargeting per enemy in melee, both created lazily on scan and keyed by name. Melee
 * scans are broadcast and teammates' LogEntry messages become extra waves for the matching
 * targeter. In one-on-one, each fired bullet's guess factor is held in pendingShots until the
 * bullet's fate is known; a hit copies it into every WaveSurfer's lateralBias. update clears this
 * state between rounds.
 */
package app.targeting;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Iterator;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.MessageEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public class TeamGun extends GunBase{
	/**
	 * KnnTargeting per enemy name, for melee aiming.
	 */
	HashMap targeters = new HashMap();
	HashMap enemyGuns = new HashMap();
	/**
	 * Bullet to ShotInfo for one-on-one shots still in flight.
	 */
	HashMap pendingShots = new HashMap();
	boolean virtualFire = false;
	boolean singleEnemy = false;
	public class ShotInfo{
		public double guessFactor;
		public int segment;
	}
	
	public TeamGun(TeamRobot r, RadarController host){
		super(r, host);
	}
	
	@Override
	public void recordFire(Bullet b){
		super.recordFire(b);
		if (robot.getOthers() > 1){
			return;
		}
		double g = RobotMath.normalizeDegrees(robot.getGunHeading()- RobotMath.angleTo(robot.getX(), robot.getY(), enemies.primaryTarget.x, enemies.primaryTarget.y));
		// Maximum escape angle from a top speed of 8 and bullet speed 20-3p: power 3 gives speed
		// 11 and asin(8/11), about 46.7 degrees.
		double MAE = Math.toDegrees(Math.asin(8.0/(20.0-3.0 * b.getPower())));
		g = Math.min(Math.max(g, -MAE), MAE);
		// Lateral direction sign: the target's heading is flipped 180 degrees when it last moved
		// backward, then compared with the bullet heading.
		int d = RobotMath.normalizeDegrees(enemies.primaryTarget.heading + (enemies.primaryTarget.lastVelocity < 0.0?180:0) - b.getHeading()) > 0.0?1:-1;
		ShotInfo sI = new ShotInfo();
		// Offset divided by the escape angle, in -1..1; a 23 degree offset at power 3 gives about
		// 0.49 times d.
		sI.guessFactor = g*d/MAE;
		sI.segment = (int)Math.abs(enemies.primaryTarget.lastVelocity);
		pendingShots.put(b, sI);
	}
	
	@Override
	public void onBulletHit(BulletHitEvent e){
		super.onBulletHit(e);
		ShotInfo sI = (ShotInfo)pendingShots.remove(e.getBullet());
		if (sI != null){
			// Only shots stored by recordFire reach here, so melee bullets leave lateralBias
			// unchanged.
			for (Iterator i = enemyGuns.values().iterator(); i.hasNext();){
				((WaveSurfer)i.next()).lateralBias = sI.guessFactor;
			}
			return;
		}
	}
	
	@Override
	public void onBulletHitBullet(BulletHitBulletEvent e){
		super.onBulletHitBullet(e);
		ShotInfo sI = (ShotInfo)pendingShots.remove(e.getBullet());
		if (sI != null){
			for (Iterator i = enemyGuns.values().iterator(); i.hasNext();){
				((WaveSurfer)i.next()).lateralBias = sI.guessFactor;
			}
			return;
		}
	}
	
	@Override
	public void onBulletMissed(BulletMissedEvent e){
		pendingShots.remove(e.getBullet());
	}
	
	@Override
	public void onScannedRobot(ScannedRobotEvent e){
		if (robot.isTeammate(e.getName())){
			return;
		}
		KnnTargeting targeter;
		EnemyState enemy = enemies.get(e.getName());
		// More than one opponent uses KNN and broadcasts the scan; otherwise the WaveSurfer gets
		// it.
		if (robot.getOthers() > 1){
			targeter = (KnnTargeting)targeters.get(enemy.fullName);
			if (targeter == null){
				targeters.put(enemy.fullName, targeter = new KnnTargeting(robot, enemy.fullName));
			}
			targeter.bulletPower = rateTarget(enemy);
			targeter.scanAndBroadcast(e, enemy);
		} else {	
			WaveSurfer surfer = (WaveSurfer)enemyGuns.get(enemy.fullName);
			if (surfer == null){
				enemyGuns.put(enemy.fullName, surfer = new WaveSurfer(robot, enemy.fullName));
			}
			surfer.bulletPower = rateTarget(enemy);
			// The scan is skipped only when virtual firing is on and energy is at most 0.1.
			if (!virtualFire || robot.getEnergy() > 0.1){
				surfer.onScannedRobot(e);
			}
		}
	}
	
	@Override
	public void onMessage(MessageEvent e){
		if (e.getMessage() instanceof LogEntry){
			LogEntry l = (LogEntry)e.getMessage();
			if (robot.isTeammate(l.label)){
				return;
			}
			EnemyState enemy = enemies.get(l.label);
			KnnTargeting targeter = (KnnTargeting)targeters.get(l.label);
			if (targeter != null){
				// Only enemies already scanned by this robot have a targeter, so waves for others
				// are ignored.
				targeter.addWave(l, enemy, true);
			}
		}
	}
	
	@Override
	public double rateTarget(EnemyState s){
		double firePower = 0.0;
		if (s == null){
			return firePower;
		}
		
		double dist = RobotMath.distanceTo(robot, s.x, s.y);
		
		// In melee with energy below 50, power falls linearly from 3 at 150 to 0 at 800: at 400 it
		// is 1.875.
		if (robot.getEnergy() < 50.0 && robot.getOthers() > 1){
			if (dist < 150.0){
				firePower = 3.0;
			} else if (dist < 800.0){
				firePower = (800.0 - dist)/800.0*3.0;
			} else {
				firePower = 0.1;
			}
		} else if (dist < 200.0 || robot.getOthers() > 2){
			firePower = 3.0;
		} else if (dist < 900.0){
			// Falls from 3.0 at 200 to 0 at 900: at 500 it gives 560000/770000*3, about 2.18.
			firePower = (810000.0 - (dist*dist))/770000.0 * 3.0;
		} else {
			firePower = 0.1;
		}
		if (robot.getOthers() > 1){
			if (robot.getEnergy() > 80.0){
				firePower = Math.max(firePower, 3.0);
			} else if (robot.getEnergy() > 60.0){
				firePower = Math.max(firePower, 1.9);
			} else if (robot.getEnergy() > 40.0){
				firePower = Math.max(firePower, 1.9);
			}
		}
		// With one opponent this replaces all earlier tiers: 1.9 beyond 150, else 3.0.
		if (robot.getOthers() == 1 || robot.getOthers() > 2 && robot.getEnergy() < 80.0 && robot.getEnergy() > 30.0){
			firePower = dist > 150.0?1.9:3.0;
		}
		// Later caps tie power to the target's energy, keep power at most a sixth of ours, leave
		// 0.1 energy, and clamp to the GunBase limits; virtual fire then overrides all of them.
		firePower = Math.min(firePower, (s.lastEnergy + 0.1)/4.0);
		
		if (firePower*6.0 >= robot.getEnergy()){
			firePower = robot.getEnergy()/6.0;
		}
		if (firePower >= robot.getEnergy() - 0.1){
			firePower = robot.getEnergy() - 0.1;
		}
		firePower = Math.min(firePower, maxFirePower);
		firePower = Math.max(firePower, minFirePower);
		if (virtualFire){
			firePower = Math.min(robot.getEnergy(), 3.0);
		}
		return firePower;
	}
	
	@Override
	public double rateFire(EnemyState s, double x, double y){
		WaveSurfer surfer = (WaveSurfer)enemyGuns.get(s.fullName);
		KnnTargeting t = (KnnTargeting)targeters.get(s.fullName);
		// In one-on-one the surfer aims once it exists, unless a KNN targeter also exists and the
		// surfer has under 30 waves.
		if (robot.getOthers() <= 1 && surfer != null && (t == null || surfer.waveCount >= 30)){
			singleEnemy = true;
			surfer.bulletPower = rateTarget(s);
			return surfer.aimAt(x, y);
		}
		singleEnemy = false;
		t.bulletPower = rateTarget(s);
		double[][][] results = new double[enemies.values().size()][][];
		EnemyState[] targets = new EnemyState[enemies.values().size()];
		int totalSegments = 0;
		int cnt = 0;
		for (Iterator i = enemies.values().iterator(); i.hasNext();){
			EnemyState st = (EnemyState)i.next();
			if (st.alive){
				if (!robot.isTeammate(st.fullName)){
					KnnTargeting t2 = (KnnTargeting)targeters.get(st.fullName);
					t2.bulletPower = t.bulletPower;
					results[cnt] = t2.getCandidates(x, y);
					targets[cnt] = st;
					totalSegments += results[cnt].length;
					cnt++;
				}
			}
		}
		
		double[][] segments = new double[totalSegments][4];
		double currentGunHeading = robot.getGunHeading();
		
		int k = 0;
		/* copy all candidate segments from individual enemy lists into a single list; candidates
		 * far from the current gun heading are scaled down in their source lists */
		for (int i = 0; i < cnt; i++){
			for (int m = 0; m < results[i].length; m++){
				for (int q = 0; q < 4; q++){
					segments[k][q] = results[i][m][q];
				}
				// Scaling happens after the copy, so segments keeps the unscaled scores.
				if (Math.abs(RobotMath.normalizeDegrees(results[i][m][0] - currentGunHeading)) > 10.0){
					results[i][m][2] *= 0.8;
					results[i][m][3] *= 0.8;
				}
				k++;
			}
		}
		
		/* loop through all candidate segments to find segments with a similar angle
		 * and adjust score accordingly */
		for (int i = 0; i < k; i++){
			for (int j = 0; j < k; j++){
				if (i != j){
					// Each candidate adds its column 3 to every other candidate within its own
					// angular tolerance, so clustered angles across enemies outrank lone ones;
					// column 3 is never changed, so pair order does not matter.
					if (Math.abs(RobotMath.normalizeDegrees(segments[j][0] - segments[i][0])) < segments[i][1]){
						segments[j][2] += segments[i][3];
					}

				}

			}

		}
		
		if (k>0){
			double bestScore = 0.0;
			int bestI = 0;
			// Only scores above 0 replace the default, so index 0 wins when none are positive.
			for (int i = 0; i < k; i++){
				if (segments[i][2] > bestScore){
					bestScore = segments[i][2];
					bestI = i;
				}

			}

			return segments[bestI][0];
		}
		// Returned when no alive opponent gave any candidate.
		return 10000.0;
	}
	
	/**
	 * Resets per-round state in the targeters and surfers.
	 */
	public void update(){
		pendingShots.clear();
		for (Iterator i = targeters.values().iterator(); i.hasNext();){
			KnnTargeting t = (KnnTargeting)i.next();
			t.reset();
		}
		for (Iterator i = enemyGuns.values().iterator(); i.hasNext();){
			WaveSurfer s = (WaveSurfer)i.next();
			s.clearWaves();
		}
	}
	
	@Override
	public void onPaint(Graphics2D g){
		for (Iterator i = enemyGuns.values().iterator(); i.hasNext();){
			WaveSurfer s = (WaveSurfer)i.next();
			s.onPaint(g);
		}
		
	}
}
