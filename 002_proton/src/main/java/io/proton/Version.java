/*
 * Holds fixed strings for the release number, source revision, build user, build time and
 * repository location.
 */
package io.proton;

/** Version information of proton */
public class Version {
  /**
   * A new String expression is not a compile-time constant, so other classes read this value at
   * run time instead of inlining it.
   */
  public static final String version = new String("2.3.18");
  public static final String revision = "04523d3779ff99bc3b5dd828d03094d8f53dc950";
  public static final String user = "root";
  public static final String date = "Mon 08 Jun 2026 08:16:41 PM CST";
  public static final String repoUrl = "git@git.example:emr/proton.git";
}
