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
    double energy = 0.0;
    double posX = 0.0;
    double posY = 0.0;
    double speed = 0.0;
    double distance = 0.0;
    
    public LogEntry(String label, long t, double energy, double x, double y, double velocity, double distance){
        this.label = label;
        this.time = t;
        this.energy = energy;
        this.posX = x;
        this.posY = y;
        this.speed = velocity;
        this.distance = distance;
    }
    
}
