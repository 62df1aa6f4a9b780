// Stand-in for another author's nearest-neighbour utilities (simonton.utils), which no registry
// serves: the Euclidean distance between two feature vectors.
package simonton.utils;

public class Distancer {
	public double a(double[] p, double[] q) {
		double sum = 0;
		for (int i = 0; i < p.length; i++) {
			sum += (p[i] - q[i]) * (p[i] - q[i]);
		}
		return Math.sqrt(sum);
	}
}
