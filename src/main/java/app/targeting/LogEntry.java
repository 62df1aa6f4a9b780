package app.targeting;

import java.io.Serializable;

/**
 * A record of the location and motion data of a robot at a particular time.
*/
public class LogEntry implements Serializable {
    /**
     * Must stay the same for stored instances to read back.
     */
    static final long serialVersionUID = 1;  
    String label = "";
    long time = 0;
    double posX = 0.0;
    double posY = 0.0;
    double heading = 0.0;
    double speed = 0.0;
    double energy = 0.0;
    
    public LogEntry(String label, long t, double x, double y, double heading, double velocity, double energy){
        this.label = label;
        this.time = t;
        this.posX = x;
        this.posY = y;
        this.heading = heading;
        this.speed = velocity;
        this.energy = energy;
    }
    
}
