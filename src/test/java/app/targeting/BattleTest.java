/*
 * Runs real battles in an installed Robocode engine against the sample robots and checks the
 * outcomes. startEngine builds a Robocode home under target, with the sample robots copied from
 * the system install and a jar packed from the compiled classes. It registers one listener that,
 * each turn, appends every robot's printed text, counts bullets that hit a teammate apart from
 * those that hit an enemy, and at battle end stores the results by team leader name. battle clears
 * these collections before each run, so every test calls it before reading them. printed joins the
 * output of robots whose names start with a prefix and fails if an exception was printed.
 */
package app.targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Battles in Debian's Robocode engine, with the robot loaded from the build's classes the way
 * Robocode loads it from its jar.
 */
public class BattleTest {
	static RobocodeEngine engine;
	static Map<String, BattleResults> results;
	/** What each robot printed, by the robot's name in the battle. */
	static Map<String, StringBuilder> output;
	static int teammateHits, enemyHits;
	static Set<Integer> hitBullets;

	@BeforeClass
	public static void startEngine() throws IOException {
		// The home lies in the build's output directory, so each build starts from files it writes
		// itself.
		Path home = Paths.get("target", "robocode-test");
		Files.createDirectories(home.resolve("robots/sample"));
		Path classes = Paths.get("target", "classes");
		// The sample robots come from the system-wide Debian install and are copied into the test
		// home so the engine's local repository can find them by name.
		try (Stream<Path> files = Files.walk(Paths.get("/usr/share/games/robocode/robots/sample"))) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				Files.copy(f, home.resolve("robots/sample").resolve(f.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		// The robot's jar, as the build packs it.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(home.resolve("robots/TeamBot.jar")));
				Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names are relative to the classes directory, so each class goes into the
				// jar under its package path, as the engine expects.
				jar.putNextEntry(new JarEntry(classes.relativize(f).toString()));
				Files.copy(f, jar);
			}
		}
		engine = new RobocodeEngine(home.toFile());
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				IRobotSnapshot[] robots = e.getTurnSnapshot().getRobots();
				for (IRobotSnapshot r : robots)
					output.computeIfAbsent(r.getName(), k -> new StringBuilder()).append(r.getOutputStreamSnapshot());
				for (IBulletSnapshot b : e.getTurnSnapshot().getBullets()) {
					// add returns false for a bullet id that is already counted, so a bullet seen
					// in HIT_VICTIM on more than one turn is counted once.
					if (b.getState() == BulletState.HIT_VICTIM && hitBullets.add(b.getBulletId())) {
						// Members of one team share a contestant index, so an equal index on owner
						// and victim means a teammate was hit.
						if (robots[b.getOwnerIndex()].getContestantIndex() == robots[b.getVictimIndex()].getContestantIndex())
							teammateHits++;
						else
							enemyHits++;
					}
				}
			}

			public void onBattleCompleted(BattleCompletedEvent e) {
				// A team's result is stored under its leader's name, which is why the team test
				// looks up the name with " (1)" appended.
				for (BattleResults r : e.getSortedResults())
					results.put(r.getTeamLeaderName(), r);
			}
		});
	}

	@AfterClass
	public static void stopEngine() {
		engine.close();
	}

	static void battle(int rounds, String robots) {
		// The listener writes into these static fields, so they are replaced before each battle to
		// keep one test's counts out of the next.
		results = new HashMap<String, BattleResults>();
		output = new HashMap<String, StringBuilder>();
		teammateHits = enemyHits = 0;
		hitBullets = new HashSet<Integer>();
		// The 800 by 600 field matches FakeRobot's size; the true argument makes runBattle wait
		// until the battle is over.
		engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository(robots)), true);
	}

	/** Everything the robots of that name printed, with no exception among it. */
	static String printed(String robot) {
		StringBuilder all = new StringBuilder();
		for (Map.Entry<String, StringBuilder> e : output.entrySet())
			if (e.getKey().startsWith(robot))
				all.append(e.getValue());
		// The assertion message is the whole output, so a failure shows the printed exception.
		assertFalse(all.toString(), all.toString().contains("Exception"));
		return all.toString();
	}

	@Test
	public void duelIsWonWithBulletsThatHit() {
		// Three rounds of a duel: the checks below expect at least two wins and more bullet damage
		// dealt than taken.
		battle(3, "app.targeting.TeamBot 1.0,sample.SpinBot");
		BattleResults ours = results.get("app.targeting.TeamBot 1.0");
		assertTrue(ours.getFirsts() >= 2);
		assertTrue(ours.getBulletDamage() > results.get("sample.SpinBot").getBulletDamage());
		assertTrue(enemyHits > 10);
		// WaveSurfer's log of the opponent's scans grows from round to round.
		Matcher sizes = Pattern.compile("Log size=(\\d+)").matcher(printed("app.targeting.TeamBot"));
		assertTrue(sizes.find());
		int first = Integer.parseInt(sizes.group(1));
		// The first log size must exceed 30, and a later round's size must exceed the first, since
		// the log is kept across rounds.
		assertTrue(first > 30 && sizes.find() && Integer.parseInt(sizes.group(1)) > first);
	}

	@Test
	public void meleeIsWon() {
		battle(2, "app.targeting.TeamBot 1.0,sample.SpinBot,sample.Crazy,sample.Fire,sample.Walls");
		BattleResults ours = results.get("app.targeting.TeamBot 1.0");
		assertTrue(ours.getFirsts() >= 1);
		assertEquals(1, ours.getRank());
		// Called only for its check that no exception was printed.
		printed("app.targeting.TeamBot");
	}

	@Test
	public void teamWinsWithoutShootingItsOwn() {
		// Our side is a team here, so results are keyed by the leader's name and the hit counts
		// split teammate hits from enemy hits.
		battle(2, "app.targeting.TeamBots 1.0,sample.SpinBot,sample.Crazy,sample.Walls");
		assertEquals(1, results.get("app.targeting.TeamBots 1.0 (1)").getRank());
		// A stray bullet may pass an enemy and hit the teammate; aiming at it would hit it often.
		assertTrue(teammateHits * 10 <= enemyHits);
		printed("app.targeting.TeamBot");
	}
}
