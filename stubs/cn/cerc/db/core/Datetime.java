// Stand-in for the framework's Datetime, written from this module's calls: a date and time value
// that prints as yyyy-MM-dd HH:mm:ss.
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class Datetime implements Comparable<Datetime> {

    public enum DateType {
        Year, Month, Day, Hour, Minute, Second
    }

    protected LocalDateTime value;

    public Datetime() {
        this.value = LocalDateTime.now().withNano(0);
    }

    public Datetime(LocalDateTime value) {
        this.value = value;
    }

    public Datetime(Date date) {
        this.value = new java.sql.Timestamp(date.getTime()).toLocalDateTime();
    }

    /** Parses yyyy-MM-dd[ HH:mm[:ss]], yyyyMMdd or yyyyMM (first day of that month). */
    public Datetime(String text) {
        this.value = parse(text);
    }

    public static LocalDateTime parse(String text) {
        if (text == null || text.isBlank())
            return LocalDateTime.of(1900, 1, 1, 0, 0);
        String s = text.trim().replace('/', '-').replace('T', ' ');
        if (s.matches("\\d{6}"))
            return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4)), 1).atStartOfDay();
        if (s.matches("\\d{8}"))
            s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
        if (s.matches("\\d{4}-\\d{1,2}")) 
            s = s + "-01";
        String[] parts = s.split(" ");
        String[] d = parts[0].split("-");
        LocalDate date = LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
        LocalTime time = LocalTime.MIDNIGHT;
        if (parts.length > 1) {
            String t = parts[1];
            if (t.contains("."))
                t = t.substring(0, t.indexOf('.'));
            time = LocalTime.parse(t.length() == 5 ? t + ":00" : t.length() == 7 ? "0" + t : t);
        }
        return date.atTime(time);
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    public Date asBaseDate() {
        return java.sql.Timestamp.valueOf(value);
    }

    public long getTimestamp() {
        return asBaseDate().getTime();
    }

    public boolean isEmpty() {
        return value.getYear() <= 1900;
    }

    public String getDate() {
        return value.toLocalDate().toString();
    }

    public String getTime() {
        return value.toLocalTime().withNano(0).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    public String getYearMonth() {
        return format("yyyyMM");
    }

    public String getMonthDay() {
        return format("MM-dd");
    }

    public int getYear() {
        return value.getYear();
    }

    public int getMonth() {
        return value.getMonthValue();
    }

    public int getDay() {
        return value.getDayOfMonth();
    }

    public String format(String pattern) {
        return value.format(DateTimeFormatter.ofPattern(pattern));
    }

    protected LocalDateTime plus(DateType type, long n) {
        switch (type) {
            case Year: return value.plusYears(n);
            case Month: return value.plusMonths(n);
            case Day: return value.plusDays(n);
            case Hour: return value.plusHours(n);
            case Minute: return value.plusMinutes(n);
            default: return value.plusSeconds(n);
        }
    }

    public Datetime inc(DateType type, int n) {
        return new Datetime(plus(type, n));
    }

    /** Whole units from value to this (this - value). */
    public int subtract(DateType type, Datetime other) {
        switch (type) {
            case Year: return (int) ChronoUnit.YEARS.between(other.value, value);
            case Month: return (int) ChronoUnit.MONTHS.between(other.value.withDayOfMonth(1).toLocalDate(), value.withDayOfMonth(1).toLocalDate());
            case Day: return (int) ChronoUnit.DAYS.between(other.value.toLocalDate(), value.toLocalDate());
            case Hour: return (int) ChronoUnit.HOURS.between(other.value, value);
            case Minute: return (int) ChronoUnit.MINUTES.between(other.value, value);
            default: return (int) ChronoUnit.SECONDS.between(other.value, value);
        }
    }

    public Datetime toMonthBof() {
        return new Datetime(value.toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    public Datetime toMonthEof() {
        LocalDate d = value.toLocalDate();
        return new Datetime(d.withDayOfMonth(d.lengthOfMonth()).atTime(23, 59, 59));
    }

    public Datetime toDayStart() {
        return new Datetime(value.toLocalDate().atStartOfDay());
    }

    public Datetime toDayEnd() {
        return new Datetime(value.toLocalDate().atTime(23, 59, 59));
    }

    public FastDate toFastDate() {
        return new FastDate(value.toLocalDate());
    }

    public boolean after(Datetime other) {
        return value.isAfter(other.value);
    }

    public boolean before(Datetime other) {
        return value.isBefore(other.value);
    }

    @Override
    public int compareTo(Datetime other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Datetime && ((Datetime) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return format("yyyy-MM-dd HH:mm:ss");
    }
}
