/*
 * Holds five ints and converts them to and from text joined by SEPARATOR, which is ";", e.g.
 * "1;2;3;4;5". toString writes first to fifth in order, and parse reads them back in the same
 * order by cutting at each separator, so parse of a toString result gives the same five values.
 * SEPARATOR is a shared, non-final static, so the two methods agree only while it keeps the same
 * value between writing and reading.
 */
package com.renvonix.multitracker.playback;

public final class ValueQuintet {
    public static String SEPARATOR;
    public int first;
    public int fifth;
    public int fourth;
    public int second;
    public int third;

    static {
        ValueQuintet.SEPARATOR = ";";
    }

    public ValueQuintet() {
    }

    /**
     * Copies all five values from another quintet.
     */
    public ValueQuintet(final ValueQuintet valueQuintet) {
        this.first = valueQuintet.first;
        this.second = valueQuintet.second;
        this.third = valueQuintet.third;
        this.fourth = valueQuintet.fourth;
        this.fifth = valueQuintet.fifth;
    }

    public ValueQuintet(final int first, final int second, final int third, final int fourth, final int fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final String toString() {
        return this.first + ValueQuintet.SEPARATOR + this.second + ValueQuintet.SEPARATOR + this.third + ValueQuintet.SEPARATOR + this.fourth + ValueQuintet.SEPARATOR + this.fifth;
    }

    /**
     * The text needs at least four separators with an integer before each of them. If a separator
     * is missing, indexOf returns -1 and substring throws, and non-numeric text makes parseInt
     * throw NumberFormatException.
     */
    public static ValueQuintet parse(String substring) {
        final ValueQuintet valueQuintet = new ValueQuintet();
        valueQuintet.first = Integer.parseInt(substring.substring(0, substring.indexOf(ValueQuintet.SEPARATOR)));
        substring = substring.substring(substring.indexOf(ValueQuintet.SEPARATOR) + 1);
        valueQuintet.second = Integer.parseInt(substring.substring(0, substring.indexOf(ValueQuintet.SEPARATOR)));
        substring = substring.substring(substring.indexOf(ValueQuintet.SEPARATOR) + 1);
        valueQuintet.third = Integer.parseInt(substring.substring(0, substring.indexOf(ValueQuintet.SEPARATOR)));
        substring = substring.substring(substring.indexOf(ValueQuintet.SEPARATOR) + 1);
        valueQuintet.fourth = Integer.parseInt(substring.substring(0, substring.indexOf(ValueQuintet.SEPARATOR)));
        substring = substring.substring(substring.indexOf(ValueQuintet.SEPARATOR) + 1);
        // Everything after the fourth separator must be one integer. For example, "1;2;3;4;5;6"
        // leaves "5;6" here, and parseInt throws.
        valueQuintet.fifth = Integer.parseInt(substring);
        return valueQuintet;
    }
}
