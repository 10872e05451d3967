/*
 * Value holder for one contact. Its identity, name and photo are fixed at construction, while its
 * numbers grow through addNumber, starting with the number given to the constructor.
 */
package net.cytatra.claro.softphone;

import android.net.Uri;

import java.util.LinkedList;

/**
 * A phone contact with its numbers, in the order added.
 */
public class Contact {

    private final long id;
    private final String lookupKey;
    private final String name;
    private final Uri photo;
    /**
     * Kept in insertion order, and duplicates are not filtered out.
     */
    private final LinkedList<String> numbers = new LinkedList<String>();

    public Contact(long id, String lookupKey, String name, String number, Uri photo) {
        this.id = id;
        this.lookupKey = lookupKey;
        this.name = name;
        this.photo = photo;
        // A contact built from a row with a null number starts with an empty list.
        addNumber(number);
    }

    /**
     * A null number, as the provider gives for a row without a normalized number, is left out.
     */
    public void addNumber(String number) {
        if (number != null) {
            numbers.add(number);
        }
    }

    public long getId() {
        return id;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getName() {
        return name;
    }

    public Uri getPhoto() {
        return photo;
    }

    /**
     * Returns the live list, so any change a caller makes shows in the contact.
     */
    public LinkedList<String> getNumbers() {
        return numbers;
    }
}
