/*
 * Picks an enemy, turns the gun towards it and fires, while counting shots and hits. The target is
 * kept in the shared RadarController as primaryTarget, so other code that reads or clears that
 * field changes what this gun shoots at. Each call to aim() checks the target, asks the subclass
 * for a bullet power (rateTarget) and an aim angle (rateFire), and queues a gun turn. A shot is
 * fired only on a later call, once an earlier call has set aimed and the gun has finished turning.
 * recordFire and onBulletHit update the counters that printStats reports.
 */
package app.targeting;

import apv.MovSim;
import apv.MovSimStat;

import java.awt.Graphics2D;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.MessageEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * Base class for guns: selects a target, turns the gun towards the aim angle, fires
 * and keeps hit statistics.
 */

public abstract class GunBase {
  TeamRobot robot;
  RadarController enemies; // tracked enemies and the current primary target
  /**
   * Used only in aim(): its first predicted entry gives the position from which every aim angle is
   * measured.
   */
  private MovSim movement=new MovSim(); 
  /**
   * true if gun is aimed.
   */
  boolean aimed;  
  /**
   * when no shot can be fired, keep turning the gun towards the target.
   */
  boolean aimWhenIdle=true;
  /**
   * bullet power for the next shot.
   */
  double firePower=3.0;
  /**
   * printStats prints only when this is above 1.
   */
  public int logLevel=1;
  public double minFirePower=0.1; 
  public double maxFirePower=3.0;
  /**
   * When true, aim() also turns the body by the gun's remaining turn each time it sets an aim
   * angle.
   */
  boolean turnBodyWithGun=false;
  /**
   * absolute gun angle needed to aim, before turning
   */
  double aimAngle=0.0;
  /**
   * ticks in which the aimed gun was still turning while ready to fire
   */
  public long gunTurnTicks=0;
  /**
   * shotsFired and powerFired grow only for bullets fired through aim(); shotsHit and powerHit
   * grow on every BulletHitEvent passed in, so the hit ratio can differ from the count of aim()
   * shots.
   */
  public long shotsFired=0;
  public long shotsHit=0; 
  public double powerFired=0;
  public double powerHit=0;

  public GunBase(TeamRobot robotIn, RadarController targetsIn) {
    robot=robotIn;
    enemies=targetsIn;
  }

  /**
   * Clearing aimed makes the next aim() pick its target again. With more than four opponents, the
   * half gun turn is queued and then the blocking full radar turn runs while it executes.
   */
  public void sweepRadar() {
    aimed=false;
    if (robot.getOthers()>4){
      robot.setTurnGunRight(180);
      robot.turnRadarRight(360);
    }
  }

  /*
   * select a new target for the gunner to use, based on its algorithm
   */
  protected EnemyState selectTarget(){
    // The lowest rating wins. A rating is the distance scaled down by 10% for the current primary
    // target, 10% for the last robot that hit us and 20% for highEnergyStart. For example, a
    // primary target 400 away that also hit us last rates 400*0.9*0.9=324, which beats a plain
    // enemy at 330.
    double minRating=Double.POSITIVE_INFINITY;
    EnemyState selectedEnemy=null;
    for(EnemyState candidate : enemies.values()){
      double rating=candidate.distanceTo(robot)
      *(candidate==enemies.primaryTarget?0.9:1) 
      *(candidate.fullName==enemies.lastHitBy?0.9:1)
      *(candidate.highEnergyStart?0.8:1);
      
      // Teammates, dead enemies and enemies not scanned in the last 32 ticks are skipped, so the
      // result is null when none qualify.
      if (!robot.isTeammate(candidate.fullName) && candidate.alive && rating<minRating && candidate.lastScanTime>robot.getTime()-32){
        selectedEnemy=candidate;
        minRating=rating;
      }
    }
    return selectedEnemy;
  }
    
  /**
   * @param target target to shoot at
   * @return bullet power to use against the target
   */
  public abstract double rateTarget(EnemyState target);
  
  /**
  * rate a shot at a given target.
  * @param target target to aim at
  * @param fromX predicted own x position
  * @param fromY predicted own y position
  * @return angle between 0 and 360 to aim gun, or 10000 if there is no aim angle.
  */
  public abstract double rateFire(EnemyState target,double fromX,double fromY);
 
  public void onScannedRobot(ScannedRobotEvent e) {
  }
  
  public void onBulletHit(BulletHitEvent e) {
    shotsHit+=1;
    powerHit+=e.getBullet().getPower();
  }
 
  public void onBulletHitBullet(BulletHitBulletEvent e) {  
  }
  
  public void onBulletMissed(BulletMissedEvent e) {
  }
 
  public void onMessage(MessageEvent e) {  
  }
 
  /**
  * plans gun turn; also handles firing. 
  */
  public void aim(){
    // Holds the bullet only when this call actually fires, so recordFire at the end counts just
    // that shot.
    Bullet bulletFired=null;
    if (enemies.primaryTarget!=null && !enemies.primaryTarget.alive){
      enemies.primaryTarget=null;
    } 
    if (enemies.primaryTarget==null){
      aimed=false;
      enemies.primaryTarget=selectTarget();
    }
    if (enemies.primaryTarget!=null){  //target found; try to aim
      // While not aimed, the target is chosen again on every call, so switching happens only
      // between shots; once aimed, the target is kept until it fires.
      if (!aimed){  //reexamine target if not aimed
        enemies.primaryTarget=selectTarget();
      }
      if (enemies.primaryTarget==null){  //none left
        return;
      }
      firePower=(enemies.primaryTarget.lastEnergy==0 && enemies.primaryTarget.lastVelocity==0)?0.1:rateTarget(enemies.primaryTarget);
      //predict own position
      MovSimStat[] futurePositions=movement.a(1, robot);
      double aimPositionX=futurePositions[0].a;
      double aimPositionY=futurePositions[0].int_;
      // More than two ticks of cooling left, too little energy, or zero power means no shot is
      // near. For example, a cooling rate of 0.1 and heat 0.3 gives 0.3 > 0.2, so the gun just
      // tracks the target directly.
      if (robot.getGunHeat()>robot.getGunCoolingRate()*2 || robot.getEnergy()<firePower || firePower==0){ // shot won't be fired.
        aimed=false;
        if (aimWhenIdle){
          robot.setTurnGunRight(RobotMath.normalizeDegrees(RobotMath.angleTo(aimPositionX, aimPositionY, enemies.primaryTarget.x, enemies.primaryTarget.y) - robot.getGunHeading())); //target 
        }
      }else if (aimed && robot.getGunTurnRemaining()==0.0 && robot.getGunHeat()==0){  //gun is aimed, ready for next gun cycle, fire! 
        bulletFired=robot.setFireBullet(firePower);
        aimed=false;
      }else{ //gun not ready to fire. Turn gun towards aim point.
        // Counts ticks where the gun could have fired but was still turning to the aim angle.
        if (aimed && robot.getGunTurnRemaining()!=0 && robot.getGunHeat()==0){
          gunTurnTicks++;
        }
        // Zero energy and zero velocity means the target cannot dodge, so a direct angle is used
        // in place of rateFire; its power was already set to the lowest, 0.1, above.
        if (enemies.primaryTarget.lastEnergy==0 && enemies.primaryTarget.lastVelocity==0)  {
          //immobile target: aim straight at it with low power
          aimAngle=(RobotMath.angleTo(aimPositionX, aimPositionY, enemies.primaryTarget.x, enemies.primaryTarget.y));
        }else { //normal case
          aimAngle=rateFire(enemies.primaryTarget,aimPositionX, aimPositionY);
        }
        // 10000 is the rateFire value for "no aim angle". That branch clears aimed, so no shot
        // follows.
        if (aimAngle!=10000.0){
          robot.setTurnGunRight(RobotMath.normalizeDegrees(aimAngle - robot.getGunHeading()));
          if (turnBodyWithGun){
            robot.setTurnRight(robot.getGunTurnRemaining()); 
          }
          aimed=true;
        }else{  //no aim angle; aim straight at the target
          aimed=false;
          double angle = RobotMath.angleTo(aimPositionX, aimPositionY, enemies.primaryTarget.x, enemies.primaryTarget.y);
          robot.setTurnGunRight(RobotMath.normalizeDegrees(angle - robot.getGunHeading())); //target 
        }
      }
    }else{ //no target
       // With no target, the gun turns along with the radar. The 0.1 shot fired once no others
       // remain does not pass through recordFire.
       robot.setTurnGunRight(robot.getRadarTurnRemaining()); //turn gun along with radar
       if (robot.getOthers()==0){ 
         robot.setFire(0.1); //no enemies left
       }
    }
    if (bulletFired != null) {
        recordFire(bulletFired);
    }
  }

  public void recordFire(Bullet bullet){
    shotsFired++;
    powerFired+=bullet.getPower();
  } 

  public void printStats(){
    if (logLevel>1){
      // Rounding the ratio times 1000 and dividing by 10 keeps one decimal, so 37 hits of 120
      // gives 308.33, then 308, printed as 30.8%. With nothing fired or hit, 0/0 is NaN, which
      // Math.round turns into 0.
      robot.out.println("Bullets fired/hit: "+shotsFired+"/"+shotsHit+" ("+Math.round(shotsHit*1000.0/shotsFired)/10.0+"%)");
      robot.out.println("Power fired/hit: "+(int)powerFired+"/"+(int)powerHit+" ("+Math.round(powerHit*1000.0/powerFired)/10.0+"%)");
    }
  }
  
  public void onPaint(Graphics2D g) {
  }

}
