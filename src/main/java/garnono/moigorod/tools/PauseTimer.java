/*
 * Wall-clock stopwatch in milliseconds: check reads the time since start without stopping, and
 * stop records the end and returns the elapsed time.
 */
package garnono.moigorod.tools;

public class PauseTimer {
    private long begin, end;

        public void start(){
            begin = System.currentTimeMillis();
            end = 0;
    }

    public long stop(){
            end = System.currentTimeMillis();
            return end - begin;

    }
    public long check()
{
            return System.currentTimeMillis() - begin;
    }
}
