/*
 * Keeps one EnemyState per scanned robot name and steers the radar from that data. Event handlers
 * forward to the matching EnemyState, creating it on the first scan. sweepRadar spins when no
 * others remain, locks narrowly in one-on-one while the last scan is under 5 ticks old, and
 * otherwise sweeps, reversing when recently seen enemies lie only on one side.
 */
package app.targeting;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Iterator;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * Keys are robot names from events; teammates are stored as well and filtered only in the sweep.
 */
public class RadarController extends HashMap<String, EnemyState>
{
   private TeamRobot robot;
   
   public EnemyState primaryTarget;
   
   public String lastHitBy;
   
   private int sweepDirection = 1;
   /**
    * Time of the last sweep reversal; a scan older than this blocks another reversal.
    */
   private long lastSweepChange;
   
   public int hitCount = 0;
   
   /**
    * Scales the freshness limits: 5 ticks for the lock and 20 for the sweep.
    */
   final static long DEFAULT_DELAY = 1;
   
   public RadarController(TeamRobot robot)
   {
      this.robot = robot;
      reset();
   }
   
   public void reset()
   {
      // Entries are kept but each one is reset, and the primary target is cleared.
      lastSweepChange = DEFAULT_DELAY*5;
      for (Iterator iter = values().iterator(); iter.hasNext();)
      {
         EnemyState enemy = (EnemyState)iter.next();
         enemy.reset();
      }
      primaryTarget = null;
   }
   
   public void updateEnemies()
   {
      for (Iterator iter = values().iterator(); iter.hasNext();)
      {
         EnemyState enemy = (EnemyState)iter.next();
         enemy.computeHitRate();
      }
   }
   
   public void sweepRadar()
   {
      long time = robot.getTime();
      
      EnemyState lockTarget = null;
      // lockTarget is the first alive entry in HashMap iteration order, teammate or not.
      for (EnemyState e : this.values())
      {
         if (e.alive)
         {
            lockTarget = e;
            break;
         }
      }

      if (robot.getOthers() == 0)
      {
         // Always turns at least 90 degrees, e.g. heading 300 gives 60, raised to 420.
         double turn = 360 - robot.getRadarHeading();
         robot.setTurnRadarRight(turn < 90 ? turn+360 : turn);
      }
      else if (robot.getOthers() == 1 && lockTarget != null && robot.getTime() - lockTarget.lastScanTime < DEFAULT_DELAY*5)
      {
         // We're in a one-on-one melee, so lock onto them!
         double lockBearing = RobotMath.normalizeDegrees(robot.getRadarHeading() - RobotMath.absoluteBearing(
               robot,
               lockTarget.x, lockTarget.y
            )
         );
         // The turn overshoots the target by 15 degrees, e.g. radar 100 with target at 90 gives
         // lockBearing 10 and a 25 degree left turn.
         double turn = 0;
         if (lockBearing < 0)
            turn = lockBearing - 15;
         else
            turn = lockBearing + 15;
         robot.setTurnRadarLeft(turn);
      }
      else
      {
         // Check if we haven't seen anyone in a while
         boolean seenLeft = false;
         boolean seenRight = false;
         
         for (EnemyState e : this.values())
         {
            // Only alive non-teammates scanned within the last 20 ticks, and not in the future,
            // affect the sweep.
            if ((robot.isTeammate(e.fullName) == false) && (e.alive == true) && e.lastScanTime <= time && (time - e.lastScanTime < DEFAULT_DELAY*20))
            {
               // An enemy not rescanned since the last reversal sets both flags, so the sweep
               // keeps going until every recent enemy has been scanned again.
               if (e.lastScanTime < lastSweepChange)
               {
                  seenLeft = seenRight = true;
                  break;
               }
               else
               {
                  double bearing = RobotMath.normalizeDegrees(robot.getRadarHeading() - RobotMath.absoluteBearing(
                      robot, e.x, e.y));
                  // The flags follow the sign of radar heading minus the enemy's bearing.
                  if (bearing > 0)
                     seenRight = true;
                  if (bearing < 0)
                     seenLeft = true;
               }
            }
         }
         // Reverses only when some enemy was seen and none lies on the side the radar is turning
         // toward; turning right with no seenLeft flips to left.
         if ((seenLeft || seenRight) && ((sweepDirection == 1 && !seenLeft) || (sweepDirection == -1 && !seenRight)))
         {
            sweepDirection = -sweepDirection;
            lastSweepChange = time;
         }
         // The large angle keeps the radar turning until the next call sets the direction again.
         robot.setTurnRadarRight(10000*sweepDirection);
      }
   }
   
   public void onScannedRobot(ScannedRobotEvent event)
   {
      EnemyState enemy = get(event.getName());
      if (enemy == null)
         put(event.getName(), enemy = new EnemyState(robot, event.getName()));
      enemy.onScannedRobot(event);
      
      // If this is a one-on-one robot death match, then the primary is simply
      // the main one on the field.
      if (robot.getOthers() == 1 && primaryTarget == null)
      {
         // Set only while exactly one other robot remains and no target has been chosen; reset
         // clears it.
         primaryTarget = enemy;
      }
   }
   public void onRobotDeath(RobotDeathEvent event)
   {
      EnemyState enemy = get(event.getName());
      // A death only marks the entry dead; it stays in the map.
      if (enemy != null)
         enemy.alive = false;
   }
   public void onBulletHit(BulletHitEvent event)
   {
      EnemyState enemy = get(event.getName());
      if (enemy != null)
         enemy.onBulletHit(event);
   }
   public void onHitRobot(HitRobotEvent event)
   {
      EnemyState enemy = get(event.getName());
      if (enemy != null)
         enemy.onHitRobot(event);
   }
   public void onHitByBullet(HitByBulletEvent event)
   {
      // Recorded even when no entry exists for the shooter.
      lastHitBy = event.getName();
      EnemyState enemy = get(event.getName());
      if (enemy != null)
         enemy.onHitByBullet(event);
   }
   
   public void onBulletHitBullet(BulletHitBulletEvent event)
   {
      // Looked up by the owner of the bullet that was hit.
      EnemyState enemy = get(event.getHitBullet().getName());
      if (enemy != null)
         enemy.onBulletHitBullet(event);
   }
   
   public void paint(Graphics2D g)
   {
   }
}
