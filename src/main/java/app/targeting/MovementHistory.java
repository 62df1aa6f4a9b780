/*
 * Keeps a fixed-capacity, oldest-first log of a robot's position, heading, velocity, acceleration
 * and time, read back by age through getters where 0 means the newest entry. recordFromRobot
 * samples the owning robot and also tracks direction reversals, while recordState stores supplied
 * values against the owning robot's clock. Both shift the array left once it is full, dropping the
 * oldest entry, and fill acceleration only when the previous record was exactly one tick earlier.
 */
package app.targeting;

import robocode.TeamRobot;

public class MovementHistory {
    TeamRobot r;

    /**
     * One stored sample; ticksSinceReversal stays 0 unless recordFromRobot sets it.
     */
    class RobotState {
	double x;
	double y;
	double heading;
	double velocity;
	double acceleration;
	double time;
	double ticksSinceReversal;

	public RobotState(TeamRobot r, double la, double lt) {
	    x = r.getX();
	    y = r.getY();
	    heading = MovementHistory.this.r.getHeading();
	    velocity = MovementHistory.this.r.getVelocity();
	    time = lt;
	    acceleration = la;
	}

	public RobotState(double xx, double yy, double hh, double vv, double la, double lt) {
	    x = xx;
	    y = yy;
	    heading = hh;
	    velocity = vv;
	    time = lt;
	    acceleration = la;
	}
    }

    /**
     * Slots 0..count-1 hold entries in record order, so history[count-1] is always the newest.
     */
    private RobotState[] history;
    private long lastTime;
    /**
     * Last nonzero velocity seen; zero readings leave it untouched so its sign survives a stop.
     * The constructor leaves it at 0 while reset sets it to 1.
     */
    public double lastVelocity;
    private int count;
    public long reversalTime = 0;

    int capacity;

    public MovementHistory(TeamRobot r, int maxSize) {
	capacity = maxSize;
	this.r = r;
	history = new RobotState[capacity];
	count = 0;
	// Starting far in the past keeps the first dt from being 1, so no previous entry is read while
	// the log is empty.
	lastTime = -100;
    }

    public void reset() {
	count = 0;
	lastTime = -100;
	lastVelocity = 1;
    }

    public void recordFromRobot() {
	if (count == capacity) {
	    for (int i = 1; i < capacity; i++) {
		history[i - 1] = history[i];
	    }

	    count--;
	}

	long dt = r.getTime() - lastTime;
	double acceleration = 0.0;

	if (dt == 1) {
	    // Change in speed magnitude only: going from velocity -6 to 8 gives 8 - 6 = 2.
	    acceleration = (Math.abs(r.getVelocity()) - Math.abs(history[(count - 1)].velocity)) / dt;
	}

	// A sign flip against lastVelocity or a full stop both mark a reversal; a lastVelocity of 0
	// makes the product 0, which never counts.
	if ((r.getVelocity() * lastVelocity < 0.0) || (r.getVelocity() == 0.0)) {
	    reversalTime = r.getTime();
	}

	if (r.getVelocity() != 0.0) {
	    lastVelocity = r.getVelocity();
	}

	history[count] = new RobotState(r, acceleration, r.getTime());
	// Reversal at tick 40 and a record at tick 43 store 3.
	history[count].ticksSinceReversal = (r.getTime() - reversalTime);

	count++;
	lastTime = r.getTime();
    }

    public void recordState(double x, double y, double h, double v) {
	if (count == capacity) {
	    for (int i = 1; i < capacity; i++) {
		history[(i - 1)] = history[i];
	    }
	    count--;
	}
	double acceleration = 0.0;
	// Unlike recordFromRobot, reversal tracking is not updated here, so entries from this path
	// keep ticksSinceReversal at 0.
	long dt = r.getTime() - lastTime;

	if (dt == 1) {
	    acceleration = (Math.abs(v) - Math.abs(history[(count - 1)].velocity)) / dt;
	}

	if (v != 0.0) {
	    lastVelocity = v;
	}

	history[count] = new RobotState(x, y, h, v, acceleration, r.getTime());
	count++;
	lastTime = r.getTime();
    }

    public double getX(long outOfCount) {
	// outOfCount counts back from the newest: count 5 and outOfCount 2 read index 2; asking past
	// the oldest entry returns 0.0, as in every getter below.
	int i = (int) (count - 1 - outOfCount);
	if (i < 0) {
	    return 0.0;
	}
	return history[i].x;
    }

    public double getY(long outOfCount) {
	int i = (int) (count - 1 - outOfCount);
	if (i < 0) {
	    return 0.0;
	}
	return history[i].y;
    }

    public double getHeading(long outOfCount) {
	int i = (int) (count - 1 - outOfCount);
	if (i < 0) {
	    return 0.0;
	}
	return history[i].heading;
    }

    public double getVelocity(long outOfCount) {
	int i = (int) (count - 1 - outOfCount);
	if (i < 0) {
	    return 0.0;
	}
	return history[i].velocity;
    }

    public double getAcceleration(long outOfCount) {
	int i = (int) (count - 1 - outOfCount);
	if (i < 0) {
	    return 0.0;
	}
	return history[i].acceleration;
    }

    public double getTime(long outOfCount) {
	int i = (int) (count - 1 - outOfCount);
	if (i < 0) {
	    return 0.0;
	}
	return history[i].time;
    }

    public double getTicksSinceReversal(long outOfCount) {
	int i = (int) (count - 1 - outOfCount);
	if (i < 0) {
	    return 0.0;
	}
	return history[i].ticksSinceReversal;
    }

    public void dumpHistory() {
	r.out.println("--- " + count + " ---");
	for (int i = 0; i < count; i++)
	    r.out.println(history[i].x + ", " + history[i].y + ": " + history[i].velocity + ", " + history[i].time);
    }
}
