// Stand-in for another author's nearest-neighbour utilities (simonton.utils), which no registry
// serves: a store of feature vectors searched for the nearest ones by a plain scan of them all.
package simonton.utils;

import java.util.ArrayList;

public class MyTree {
	private final ArrayList<Cluster.Point> points = new ArrayList<Cluster.Point>();

	/** A plain scan needs none of the tree's sizes and tuning values. */
	public MyTree(int dimensions, int bucketSize, double weight, int maxSize) {
	}

	public void a(Cluster.Point point) {
		points.add(point);
	}

	/** The k stored points nearest the query, or all of them when fewer are stored. */
	public Cluster a(double[] query, int k, Distancer distancer) {
		ArrayList<Cluster.Point> found = new ArrayList<Cluster.Point>();
		for (Cluster.Point p : points) {
			Cluster.Point copy = new Cluster.Point(p.do_, p.vector);
			copy.if_ = distancer.a(query, p.vector);
			found.add(copy);
		}
		found.sort((p, q) -> Double.compare(p.if_, q.if_));
		return new Cluster(new ArrayList<Cluster.Point>(found.subList(0, Math.min(k, found.size()))));
	}
}
