/*
 * Checks a proposed trail name against a fixed series of rules. It returns normally only if every
 * check passes, and otherwise throws IllegalArgumentException with the message of the first rule
 * broken. The checks run in order, so a name that breaks several rules reports only the earliest;
 * "a..-" fails the trailing-dash rule before the adjacent-periods rule is reached.
 */
package cn.synoza.services.cloudtrail.util;

public class TrailNameUtils {

    public static void validateTrailName(String trailName) throws IllegalArgumentException {
        if (trailName == null) {
            throw new IllegalArgumentException(
                    "Trail name cannot be null,The trail name parameter must be specified ");
        }

        // trim strips leading and trailing characters at or below U+0020, so this rejects names
        // that start or end with spaces, tabs or control characters; whitespace inside the name is
        // caught further down.
        if (!trailName.trim().equals(trailName)) {
            throw new IllegalArgumentException(
                    "Trail name should not contain space characters");
        }
        
        if (trailName.contains("!")
        || trailName.contains("@")
        || trailName.contains("#")){
        	throw new IllegalArgumentException(
        		"Trail name contains illegal characters");
        }

        // Accepts lengths 3 through 128 inclusive, so "ab" fails here while a 100-character name
        // passes.
        if (trailName.length() < 3 || trailName.length() > 128) {
            throw new IllegalArgumentException(
                    "Trail name should be between 3 and 63 characters long");
        }
        if (trailName.endsWith("-") || trailName.endsWith(".")) {
            throw new IllegalArgumentException(
                    "Trail name should not end with '-' or '.'");
        }
        // If periods are adjacent to dashes or other periods.
        if (trailName.contains("..")) {
            throw new IllegalArgumentException(
                    "Trail name should not contain two adjacent periods");
        }
        if (trailName.contains("-.") || trailName.contains(".-")) {
            throw new IllegalArgumentException(
                    "Trail name should not contain dashes next to periods");
        }

        if (trailName.contains(":") || trailName.contains(";")) {
            throw new IllegalArgumentException(
                    "Trail name should not contain colons or semicolons");
        }

        if (trailName.contains("\\")) {
            throw new IllegalArgumentException(
                    "Trail name should not contain '\\'");
        }

        // Matches when the name holds at least one whitespace character anywhere, such as "my
        // trail".
        if (trailName.matches("(.*\\s+.*)+")) {
            throw new IllegalArgumentException(
                    "Trail name should not contain white space");
        }

        if (trailName.contains("/")) {
            throw new IllegalArgumentException(
                    "Trail name should not contain '/'");
        }

    }
}
