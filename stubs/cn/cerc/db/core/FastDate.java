// Stand-in for the framework's FastDate, written from this module's calls: a date without time,
// printed as yyyy-MM-dd.
package cn.cerc.db.core;

import java.time.LocalDate;

public class FastDate extends Datetime {

    public FastDate() {
        super(LocalDate.now().atStartOfDay());
    }

    public FastDate(LocalDate date) {
        super(date.atStartOfDay());
    }

    public FastDate(String text) {
        super(Datetime.parse(text).toLocalDate().atStartOfDay());
    }

    @Override
    public FastDate inc(DateType type, int n) {
        return new FastDate(plus(type, n).toLocalDate());
    }

    @Override
    public FastDate toMonthBof() {
        return new FastDate(value.toLocalDate().withDayOfMonth(1));
    }

    @Override
    public FastDate toMonthEof() {
        LocalDate d = value.toLocalDate();
        return new FastDate(d.withDayOfMonth(d.lengthOfMonth()));
    }

    @Override
    public String toString() {
        return getDate();
    }
}
