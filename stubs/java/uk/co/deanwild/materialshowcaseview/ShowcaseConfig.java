// Stand-in for MaterialShowcaseView's ShowcaseConfig (not served here): holds the delay
// between the items of a MaterialShowcaseSequence.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
