/*
 * Base for a pluggable robot behaviour. Each one keeps the TeamRobot and the RadarController given
 * to it and must implement execute. Its activation, idle, event and paint hooks do nothing unless
 * a subclass overrides them.
 */
package app.targeting;

import java.awt.Graphics2D;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public abstract class RobotComponent {
    TeamRobot robot;
    RadarController host;
    /**
     * Both fields are public and start at 0 and false, and nothing in this class reads them.
     */
    public int priority = 0;
    public boolean active = false;
    
    public RobotComponent(TeamRobot robot, RadarController host) {
        this.robot = robot;
        this.host = host;   
    }
    
    public void onActivate() {};
    
    public abstract void execute();
    
    public void onIdle() {};
    
    public void onScannedRobot(ScannedRobotEvent e) {};
    
    public void onHitByBullet(HitByBulletEvent e) {};

    public void onBulletHitBullet(BulletHitBulletEvent e) {};

    public void onHitRobot(HitRobotEvent e) {};
    
    public void onPaint(Graphics2D g) {};
}
