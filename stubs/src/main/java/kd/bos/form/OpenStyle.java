/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form;

/**
 * How and where a form opens ({@link FormShowParameter#getOpenStyle()}).
 * The name of this type is invented: the project never names it.
 */
public class OpenStyle {

    private ShowType showType;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
