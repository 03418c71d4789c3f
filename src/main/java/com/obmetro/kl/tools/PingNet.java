package com.obmetro.kl.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pings with the system ping program and puts the average round trip into the entity.
 */
public class PingNet {
    // "rtt min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms" (iputils) or "round-trip min/avg/max = ..." (toybox)
    private static final Pattern AVG = Pattern.compile("min/avg/max\\S*\\s*=\\s*[0-9.]+/([0-9.]+)/");
    private static final Pattern TIME = Pattern.compile("time=([0-9.]+)\\s*ms");

    /**
     * Blocks until ping ends; call it off the main thread. On any failure pingTime keeps
     * PingNetEntity.FAILED_TIME and result is false.
     */
    public static PingNetEntity ping(PingNetEntity entity) {
        int timeOut = entity.getTimeOut();
        // ping -W takes seconds; a value from 100 up is taken as milliseconds.
        int seconds = timeOut >= 100 ? (timeOut + 999) / 1000 : Math.max(1, timeOut);
        StringBuffer buffer = entity.getResultBuffer() != null ? entity.getResultBuffer() : new StringBuffer();
        Process process = null;
        try {
            process = new ProcessBuilder("ping", "-c", String.valueOf(Math.max(1, entity.getPingCount())),
                    "-W", String.valueOf(seconds), entity.getIp()).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String avg = null;
            double sum = 0;
            int replies = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\n");
                Matcher m = AVG.matcher(line);
                if (m.find()) {
                    avg = m.group(1);
                }
                m = TIME.matcher(line);
                if (m.find()) {
                    sum += Double.parseDouble(m.group(1));
                    replies++;
                }
            }
            reader.close();
            process.waitFor();
            if (avg == null && replies > 0) {
                avg = String.valueOf(sum / replies);
            }
            if (avg != null) {
                entity.setPingTime(avg);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            buffer.append(e.toString());
        } catch (Exception e) {
            buffer.append(e.toString());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return entity;
    }
}
