package com.zalnevan.pjesma;

/**
 * One track of a playlist as the player shows it.
 */
final class AudioItem {
    final String location;
    final String title;
    final String description;
    final String type;

    AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
