/*
 * Starts ArmBot as a java process of its own, with the test's class path and the shared temporary
 * folder as working directory, and checks its combined output and exit code. Before every run two
 * environment files are written there: one whose ROBOT line has a number too many and one that
 * parses. Help requests, option errors and the log-option run must all end the process with exit
 * code 1. The parameterized cases only require their expected fragment to appear somewhere in that
 * output.
 */
package kin.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The command line of ArmBot.main, run in a JVM of its own because main ends with System.exit.
 */
class ArmBotMainTest {

  /**
   * Static, so one folder serves every parameterized case and the log test; run rewrites the two
   * environment files each time.
   */
  @TempDir
  static Path dir;

  /**
   * Each row is "arguments; expected fragment", split on ';' and trimmed. With the backtick as
   * quote character, the single quotes inside the messages stay literal text. The row with -gri135
   * and -gri2 still reports gripper #0, so a missing #0 is what gets reported there.
   */
  @ParameterizedTest(name = "{0}")
  @CsvSource(delimiter = ';', quoteCharacter = '`', value = {
      "-?;                                    mandirkin: manipulator's direct kinematics",
      "-help;                                 maninvkin: manipulator's inverse kinematics",
      "-simtime 5;                            Illegal -simtime: must not less than 10",
      "-renderflags XY;                       Renderflags must be String of 3 but is 'XY'",
      "-renderflags TFX;                      Renderflags must only contain T, F, 1, 0 but is 'TFX'",
      "-ik foo;                               Unknown -ik method 'foo",
      "-e a.txt -e b.txt;                     Two -e passed",
      "-bogus;                                Unknown option '-bogus'",
      "value;                                 Argument 'value' without option",
      "-e;                                    Last option without argument",
      "-skills +foo;                          Illegal -skills: Unknown skill token 'foo'",
      "-skills -maninvkin -ik pref;           Option -ik is only allowed, if Skill +maninvkin set",
      "-e ok.txt;                             No classname for gripper #0 defined",
      "-e ok.txt -gri0 kin.NoSuchGripper;     Cannot instantiate gripper model for class 'kin.NoSuchGripper': java.lang.ClassNotFoundException",
      "-e ok.txt -gri135 a.G -gri2 b.G;       No classname for gripper #0 defined",
      "-e bad.txt;                            Cannot process environment file 'bad.txt': java.lang.IllegalArgumentException: 'ROBOT 0 0 0 0' has 5 arguments but not 4 as expected [Line 2]",
  })
  void optionErrorEndsTheProgram(String args, String message) throws Exception {
    // The whole output is also the failure message, so a mismatch shows what the program printed.
    String out = run(args);
    assertTrue(out.contains(message), out);
  }

  @Test
  void logOptionsWriteTheirFilesIntoTheLogFolder() throws Exception {
    // Created beforehand; the relative name logs resolves against the child's working directory,
    // which run sets to dir.
    Files.createDirectories(dir.resolve("logs"));
    // bad.txt makes the run end with the environment error, which the system log is then expected
    // to hold.
    run("-logall -logdir logs -lognames run7 -e bad.txt");
    String[] logs = dir.resolve("logs").toFile().list();
    // Every file in the log folder must carry the -lognames value run7 in its name.
    assertTrue(Arrays.stream(logs).allMatch(name -> name.contains("run7")), Arrays.toString(logs));
    // get() throws, and fails the test, if no file name contains syslog.
    Path syslog = dir.resolve("logs").resolve(Arrays.stream(logs).filter(name -> name.contains("syslog")).findFirst().get());
    assertTrue(Files.readString(syslog).contains("Cannot process environment file 'bad.txt'"));
    // -logall also yields a log whose name contains simthreads.
    assertTrue(Arrays.stream(logs).anyMatch(name -> name.contains("simthreads")));
  }

  /** Runs ArmBot.main with these arguments; it must end with exit code 1. */
  private static String run(String args) throws Exception {
    Files.writeString(dir.resolve("bad.txt"), "BORDER -100 -100 100 100\nROBOT 0 0 0 0\n");
    Files.writeString(dir.resolve("ok.txt"), "BORDER -100 -100 100 100\nROBOT 0 0 0\n");
    // The child uses the running JVM's java binary and class path, so it loads the same classes as
    // the test.
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "kin.sim.ArmBot"));
    // Arguments are split on single blanks, so none can contain a space; CsvSource trims each
    // value, so no empty argument arises from the row's padding.
    command.addAll(Arrays.asList(args.split(" ")));
    // Standard error is merged into standard output, so messages printed to either are found. The
    // working directory dir makes the relative names bad.txt, ok.txt and logs resolve there.
    Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    // Fails the test if the program has not exited within 60 seconds.
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), "ended");
    // Decoded with the platform's default charset.
    String out = new String(p.getInputStream().readAllBytes());
    // Every run, help requests included, must end with exit code 1.
    assertEquals(1, p.exitValue(), out);
    return out;
  }
}
