/*
 * Stand-in for Google+ people: a person in the player's circles.
 */
package com.google.android.gms.plus.model.people;

public class Person {

    public static class Name {
        private final String formatted;

        public Name(String formatted) {
            this.formatted = formatted;
        }

        public String getFormatted() {
            return formatted;
        }
    }

    private final String id;
    private final String displayName;
    private final Name name;

    public Person(String id, String displayName, Name name) {
        this.id = id;
        this.displayName = displayName;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Always null here; a real person returns their profile nickname when one is set.
     */
    public String getNickname() {
        return null;
    }

    public Name getName() {
        return name;
    }
}
