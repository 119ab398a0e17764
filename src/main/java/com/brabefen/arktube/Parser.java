/*
 * Filters a list of format description lines down to the video formats worth offering and sorts
 * them by an estimated quality score, choosing the best audio format along the way. filterFormats
 * edits the caller's array in place, one step at a time. After each removal step it calls
 * compactNulls, which keeps the remaining entries packed at the front with a null after the last
 * one. It then scores each line from resolution, bitrate and frame rate and sorts the lines in
 * ascending order with CustomStringComparator. The chosen audio id goes into audioId, and the
 * audio size and a high-frame-rate flag are written to static fields of Download.
 */
package com.brabefen.arktube;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Parser {
    /**
     * Format id of the chosen audio line. filterFormats assigns it only when a line qualifies, so
     * otherwise it keeps the value from an earlier call.
     */
    public static int audioId;

    /**
     * Shifts non-null entries to the front in their original order and returns the same array. For
     * example, [a, null, null, b, null] becomes [a, b, null, null, null].
     */
    public static String[] compactNulls(String[] in) {
        for (int i = 0; i < in.length - 1; i++) {
            if (in[i] == null) {
                int j;
                // The scan stops at the first non-null slot after i, or at the last index if every
                // slot up to it is null.
                for (j = i + 1; in[j] == null && j < in.length - 1; j++) ;
                in[i] = in[j];
                in[j] = null;
            }
        }
        return in;
    }

    // Function handling format lists
    public static String[] filterFormats(String[] in, Context c, int noti_id) {
        // orig is the same array object as in, because compactNulls and every step below work in
        // place. On failure the caller therefore gets the lines as filtered so far.
        String[] orig = in;

        // Step 1 : Mark AV1 options for deletion
        for (int i = 0; in[i] != null; i++) {
            // Every loop that runs until in[i] is null needs the caller's array to contain a null
            // after its last line, or the index runs past the end.
            if (in[i].contains("av01")) {
                in[i] = null;
            }
        }
        in = compactNulls(in);

        // Step 2 : Find best audio option
        String preferredcodec = Utils.getStringPref("audiocodec", c, "0");

        String selected_audiocodec;

        int bestBitrate = 0;

        // Maps the preference "1" to vorbis and "2" to opus; any other value, including the
        // default "0", selects aac.
        switch (preferredcodec) {
            case "1":
                selected_audiocodec = "vorbis";
                break;
            case "2":
                selected_audiocodec = "opus";
                break;
            default:
                selected_audiocodec = "aac";
                break;
        }

        for (int i = 0; in[i] != null; i++) {
            if (in[i].toLowerCase().contains("m4a") ||
                in[i].toLowerCase().contains(selected_audiocodec)) {

                String[] parsed = StringUtils.split(in[i]);

                // Regardless of bitrate, must include '@'
                if (in[i].contains("@")) {
                    // Find bitrate and check size
                    int tempBitrate;
                    // The bitrate token is looked for at index 6, then 5, so "128k" gives 128. A
                    // qualifying line with neither makes the whole call return early with
                    // "unsupported" in slot 0.
                    if (parsed[6].endsWith("k")) {
                        tempBitrate = Integer.parseInt(parsed[6].replace("k", ""));
                    } else if (parsed[5].endsWith("k")) {
                        tempBitrate = Integer.parseInt(parsed[5].replace("k", ""));
                    } else {
                        in[0] = "unsupported";
                        return in;
                    }
                    // Because the test is >=, the later line wins among equal bitrates.
                    if (tempBitrate >= bestBitrate) {
                        audioId = Integer.parseInt(parsed[0]);

                        // Last field holds the size in bytes when it is numeric
                        String tsize = parsed[parsed.length - 1];
                        // If the last token is not all digits, the audio size is set to -1
                        // instead.
                        if (StringUtils.isNumeric(tsize)) {
                            Download.audioSize = Long.parseLong(tsize);
                        } else Download.audioSize = -1;
                        bestBitrate = tempBitrate;
                    }
                }
            }
        }

        Log.i("arkTube/" + noti_id,
                "Audio ID : " + Integer.toString(audioId) +
                ", bitrate : " + Integer.toString(bestBitrate) + "k" +
                ", size : " + Long.toString(Download.audioSize) + " bytes");

        // Step 3 : Mark audio only options for deletion
        for (int i = 0; in[i] != null; i++) {
            // Only lines marked "video only" survive, so every later step works on video lines
            // alone.
            if (!in[i].contains("video only")) {
                in[i] = null;
            }
        }
        in = compactNulls(in);

        // Step 4 : Modify DASH video description
        for (int i = 0; in[i] != null; i++) {
            String[] parsed = StringUtils.split(in[i]);
            // replace swaps every occurrence of token 3's text in the line, not just the token
            // itself.
            if (parsed[3].contains("p") || parsed[3].contains("s")) {
                in[i] = in[i].replace(parsed[3], "DASH video");
            }
        }

        // Step 5 : Remove unnecessary "Container" block

        for (int i = 0; in[i] != null; i++) {
            String[] parsed = StringUtils.split(in[i]);
            // Drops tokens 7 and 8, together with the space before each, when token 8 is exactly
            // "container,".
            if (parsed[8].equals("container,")) {
                in[i] = in[i].replace(" " + parsed[7] + " " + parsed[8], "");
            }
        }

        // Optional step VP9 supported videos
        if (Utils.getBooleanPref("dlvp9", c, false) &&
            KeyListener.isLicensed(Download.decodeWithSignature(c, ""), c, false)) {
            Log.i("arkTube/" + noti_id, "Downloading VP9");

            // These loops scan the full length and skip nulls, because removals leave holes that
            // are packed only by the compactNulls call after this branch.
            for (int i = 0; i <= in.length - 1; i++) {
                if (in[i] != null &&
                    (!in[i].toLowerCase().contains("h264") && !in[i].toLowerCase().contains("avc1")) &&
                     in[i].toLowerCase().contains("vp9")) {
                    for (int j = 0; j <= in.length - 1; j++) {
                        if (in[j] != null &&
                            (in[j].toLowerCase().contains("h264") || in[j].toLowerCase().contains("avc1"))) {
                            String[] parsed_vp9 = StringUtils.split(in[i]);
                            String[] parsed_h264 = StringUtils.split(in[j]);
                            // Token 2 holds the resolution, such as "1920x1080". An H.264 line
                            // with the same resolution as a VP9 line is removed.
                            if (parsed_vp9[2].equals(parsed_h264[2])) {
                                in[j] = null;
                            }
                        }
                    }
                }
            }

            if (!Utils.getBooleanPref("dlhdr", c, false)) {
                for (int i = 0; i <= in.length - 1; i++) {
                    if (in[i] != null &&
                        in[i].toLowerCase().contains("hdr")) {
                        in[i] = null;
                    }
                }
            }
        } else {
        // Remove VP9 options
            for (int i = 0; in[i] != null; i++) {

                // Check if it's 2K
                if ((in[i].toLowerCase().contains("2560x") ||
                    in[i].toLowerCase().contains("x1440") ||
                    in[i].toLowerCase().contains("x2560") ||
                    in[i].toLowerCase().contains("1440x"))) {

                    // Check if it's 48FPS, 50FPS, 59FPS, or 60FPS
                    if (in[i].toLowerCase().contains("48fps") ||
                        in[i].toLowerCase().contains("50fps") ||
                        in[i].toLowerCase().contains("59fps") ||
                        in[i].toLowerCase().contains("60fps")) {
                        // Flag high-fps 2K options that are not H.264
                        if (!in[i].toLowerCase().contains("avc1") &&
                            !in[i].toLowerCase().contains("h264")) {
                            // This check runs before the VP9 removal below, so a 2K
                            // high-frame-rate VP9 line still sets the flag even though it is then
                            // dropped.
                            Download.showHifpsMsg = true;
                        }
                    }
                }

                if (in[i].toLowerCase().contains("vp9")) {
                    in[i] = null;
                }
            }
        }

        in = compactNulls(in);

        // Sort by size
        int count = 0; // counter
        try {
            for (count = 0; in[count] != null; count++) {
                // counter
            }

            long[] sizes = new long[count];

            boolean needBitrateCalculation = true;
            // A single unparsable bitrate token turns off the bitrate factor for every line, which
            // keeps the scores comparable with each other.
            for (int i = 0; in[i] != null && needBitrateCalculation; i++) {
                String thisEntry = in[i];
                String[] in_row = StringUtils.split(thisEntry);

                for (String str : in_row) {
                    if (str.replace(" ", "").endsWith("k,") &&
                            !Utils.isNumeric(str.replace("k,", ""))) {
                        Log.w("arkTube",
                                "Cannot resolve bitrate from : " + thisEntry);
                        needBitrateCalculation = false;
                        break;
                    }
                }
            }

            boolean needFPSCalculation = true;
            for (int i = 0; in[i] != null && needFPSCalculation; i++) {
                String thisEntry = in[i];
                String[] in_row = StringUtils.split(thisEntry);

                for (String str : in_row) {
                    if (str.replace(" ", "").endsWith("fps,") &&
                            !Utils.isNumeric(str.replace("fps,", ""))) {
                        Log.w("arkTube",
                                "Cannot resolve fps from : " + thisEntry);
                        needFPSCalculation = false;
                        break;
                    }
                }
            }

            for (int j = 0; in[j] != null; j++) {
                String thisEntry = in[j];
                String[] in_row = StringUtils.split(thisEntry);

                // width * height
                String[] resolutions = in_row[2].split("x");
                // For example, 1920x1080 at 2500k and 30fps gives 1920*1080*2500*30 =
                // 155,520,000,000, which fits in a long.
                long bitrate = Long.parseLong(resolutions[0]);
                bitrate *= Long.parseLong(resolutions[1]);

                // width * height * bitrate
                if (needBitrateCalculation) {
                    // If the factor is on but no token ends in "k,", the score becomes 0. When
                    // several tokens match, the last one is used.
                    String bitrate_str = "0";
                    for (String str : in_row) {
                        if (str.replace(" ", "").endsWith("k,")) {
                            bitrate_str = str.replace("k,", "");
                        }
                    }
                    bitrate *= Long.parseLong(bitrate_str);
                }

                // width * height * bitrate * fps
                if (needFPSCalculation) {
                    String fps_str = "0";
                    for (String str : in_row) {
                        if (str.replace(" ", "").endsWith("fps,")) {
                            fps_str = str.replace("fps,", "");
                        }
                    }
                    bitrate *= Long.parseLong(fps_str);
                }
                sizes[j] = bitrate;
            }

            // Starting at 1 keeps resize above zero when every score is 0.
            long max = 1;
            for (int i = 0; i < count; i++) {
                if (sizes[i] > max) {
                    max = sizes[i];
                }
            }

            // Scales the largest score to Integer.MAX_VALUE and the others in proportion, so any
            // difference between two scores fits in an int for the comparator's cast. For example,
            // 155,520,000,000 maps to about 2,147,483,647.
            double resize = max / 2147483647.0;
            for (int i = 0; i < count; i++) {
                sizes[i] = (long) (sizes[i] / resize);
                if (sizes[i] > Integer.MAX_VALUE) {
                    sizes[i] = Integer.MAX_VALUE;
                }
            }

            List<String> con = new ArrayList<>();

            for (int i = 0; in[i] != null; i++) {
                // Prefixes each line with its score and a space so the comparator can read the
                // score back.
                con.add(Long.toString(sizes[i]) + " " + in[i]);
            }

            Collections.sort(con, new CustomStringComparator());

            // The extra slot leaves a trailing null, which the loop below and later callers use as
            // the end marker.
            String[] ret = con.toArray(new String[con.size() + 1]);

            for (int i = 0; ret[i] != null; i++) {
                ret[i] = ret[i].substring(ret[i].indexOf(" ") + 1);
            }
            ret = compactNulls(ret);
            return ret;
        } catch (Exception e) {
            // Not much operations performed here, yet exception occured
            Utils.logException(c, e, noti_id);

            // Any exception during scoring or sorting lands here. Exceptions in the earlier steps
            // are not caught in this method.
            orig[0] = "unsupported";
            return orig;
        }
    }

    public static class CustomStringComparator implements Comparator<String> {

        @Override
        public int compare(String s1, String s2) {
            // Compares the numbers before the first space, which gives ascending order by score.
            return (int) (Long.parseLong(s1.substring(0, s1.indexOf(" ")))
                        - Long.parseLong(s2.substring(0, s2.indexOf(" "))));
        }
    }

    // Parses an awk-extracted percentage; keeps the given value unless the parsed one
    // is higher or more than 50 below it
    public static int parseAwkPercent(Context c, int noti_id, int percent, String line) {
        try {
            // Trace for "45.30%": the part after the dot is "30", the line becomes "4530", and it
            // is cut to 4+1-2 = 3 characters, giving 453. This keeps the integer digits plus the
            // first decimal digit.
            String drop_unnecessary_part = line.substring(line.indexOf(".") + 1);
            drop_unnecessary_part = drop_unnecessary_part.substring(0, drop_unnecessary_part.indexOf("%"));
            line = line.replace("%", "").replace(".", "");

            line = line.substring(0, line.length() + 1 - drop_unnecessary_part.length());

            int parsed = Integer.parseInt(line);
            // The parsed value replaces percent if it is higher, or if it is more than 50 below it
            // (for example 10 against a current value of 900). Otherwise percent is kept.
            if (parsed < percent - 50) {
                return parsed;
            }
            if (parsed > percent) {
                return parsed;
            }
        } catch (Exception e) {
            // A line without "%" makes substring receive a negative end and throw. The logged line
            // may already have had its dots and percent signs removed.
            Log.e("arkTube/" + noti_id, "Error while parsing awked : " + line);
        }
        return percent;
    }
}
