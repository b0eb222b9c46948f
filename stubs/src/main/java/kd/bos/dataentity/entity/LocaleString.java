/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.entity;

/**
 * 多语言文本；这里只有一种语言。
 */
public class LocaleString {

    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
