/*
 * Holds failed-login counts and lockout timing in epoch milliseconds, where 0 means unset. It is
 * stored as compact XML through a shared XStream instance with the root alias InvalidPassword. The
 * stream only accepts nulls, primitives and LockInfo.
 */
package ru.org.dalbemex.idm;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Информация о блокировке учетной записи
 */
public class LockInfo {
    public int InvalidCount = 0;
    public long LastInvalidAt = 0l;
    public long LockedoutAt = 0l;
    public long ActualLockoutDuration = 0l;
    public boolean notify = false;

    /**
     * Placeholder {5} is the live isLocked result, so the printed text changes once the lockout
     * window ends.
     */
    public String toString() {
        return MessageFormat.format("isTempLocked=({5}) InvalidCount=({0}) LastInvalidAt=({1}) LockedoutAt=({2}) LockedoutTo=({3}) ActualLockoutDuration=({4}) notify=({6})",
                InvalidCount, getLastInvalidAt(), getLockedoutAt(), getLockedoutTo(), ActualLockoutDuration, isLocked(), notify);
    }

    public Date getLastInvalidAt() {
        return LastInvalidAt == 0l ? null : new Date(LastInvalidAt);
    }

    public Date getLockedoutAt() {
        return LockedoutAt == 0l ? null : new Date(LockedoutAt);
    }

    public Date getLockedoutTo() {
        // End of the lockout window; e.g. LockedoutAt 1000 and duration 500 give 1500.
        return LockedoutAt == 0l ? null : new Date(LockedoutAt + ActualLockoutDuration);
    }

    public boolean isLocked() {
        // Locked only while a lockout time is set and the current time is before its end; with the
        // values above, true before 1500 and false from then on.
        return (LockedoutAt > 0l && (LockedoutAt + ActualLockoutDuration) > System.currentTimeMillis());
    }

    static final XStream xstream = new XStream();

    static {
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[]{LockInfo.class});
        xstream.alias("InvalidPassword", LockInfo.class);

        xstream.registerConverter(new AbstractSingleValueConverter() {
            public Object fromString(String str) {
                try {
                    // decode also accepts hex and octal forms such as "0x10" (16); any text that
                    // fails to parse becomes 0 rather than failing the whole read.
                    return Long.decode(str);
                } catch (Throwable e) {
                    return 0l;
                }
            }

            public boolean canConvert(Class type) {
                return type.equals(Long.class);
            }
        });

        xstream.registerConverter(new AbstractSingleValueConverter() {
            public Object fromString(String str) {
                try {
                    return Integer.decode(str);
                } catch (Throwable e) {
                    return 0;
                }
            }

            public boolean canConvert(Class type) {
                return type.equals(Integer.class);
            }
        });
    }

    public static LockInfo unmarshal(String info) {
        // Null or blank input gives a fresh object with all counters zero.
        return ((info == null) || info.trim().equals("")) ? new LockInfo() : (LockInfo) xstream.fromXML(info);
    }

    public String marshal() {
        Writer writer = new StringWriter();
        xstream.marshal(this, new CompactWriter(writer));
        return writer.toString();
    }
}
