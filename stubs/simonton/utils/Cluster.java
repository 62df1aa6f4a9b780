// Stand-in for another author's nearest-neighbour utilities (simonton.utils), which no registry
// serves: the points a search found, handed out farthest first.
package simonton.utils;

import java.util.ArrayList;

public class Cluster {
	public static class Point {
		public Object do_;
		public double if_;
		double[] vector;

		public Point(Object object, double[] vector) {
			do_ = object;
			this.vector = vector;
		}
	}

	// Nearest first, as MyTree sorts them; a() takes from the end.
	private final ArrayList<Point> points;

	Cluster(ArrayList<Point> points) {
		this.points = points;
	}

	public int for_() {
		return points.size();
	}

	public Point a() {
		return points.remove(points.size() - 1);
	}
}
