// Stand-in for another author's movement simulator (apv), which no registry serves: one predicted
// position of the robot, a is x and int_ is y.
package apv;

public class MovSimStat {
	public double a;
	public double int_;

	public MovSimStat(double x, double y) {
		a = x;
		int_ = y;
	}
}
