/*
 * Breaks a transcript into paragraphs keyed by time. A line whose last space-separated token is a
 * timestamp starts a new paragraph at that time in seconds, and the lines after it become that
 * paragraph's content until the next such line. The timestamp line itself is not stored, lines
 * before the first timestamp are dropped, and blank lines are skipped. Text with no timestamp line
 * becomes one paragraph at time 0 holding the whole text.
 */
package kd.bos.gptas.kmbase.newsplitter.utils;

import java.util.ArrayList;
import java.util.List;

public class VideoTextSplitter {

    /**
     * Matches HH:MM:SS or MM:SS with two digits per field. Callers use String.matches, so the
     * whole token has to match.
     */
    private static final String TIME_PATTERN = "[0-9]{2}:[0-6][0-9]:[0-6][0-9]|[0-6][0-9]:[0-6][0-9]";
    
    public static class Paragraph{
        
        private StringBuilder content;
        
        private int time;
        
        public Paragraph(int time) {
            this.time = time;
        }
        
        /**
         * Lines are joined with "\n". content stays null until the first line is added, and
         * getContent reports that case as "".
         */
        public void addLine(String line) {
            if(content == null) {
                content = new StringBuilder();
            }else {
                content.append("\n");
            }
            content.append(line);
        }

        public String getContent() {
            return content == null ? "" : content.toString();
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }
    }
    
    public static List<Paragraph> splits(String text) {
        // Splitting on either \r or \n turns each \r\n into an extra empty line, which the blank
        // check below skips.
        String[] lines = text.split("[\r\n]");
        List<Paragraph> paragraphs = new ArrayList<>();
        Paragraph currentParagraph = null;
        for(String line : lines){
            if(line == null || line.trim().isEmpty()){
                continue;
            }
            
            String[] parts = line.split(" ");
            
            String time = parts[parts.length-1];
            
            
            // 以时间结尾的行开始一个新段落
            if (time.matches(TIME_PATTERN)) {
                int timeInSeconds = convertTimeToSeconds(time);
                currentParagraph = new Paragraph(timeInSeconds);
                paragraphs.add(currentParagraph);
            }else {
                if (currentParagraph != null) {                
                    currentParagraph.addLine(line);
                }            
            }
        }
        
        if(paragraphs.isEmpty()) {
            Paragraph paragraph = new Paragraph(0);
            paragraph.addLine(text);
            paragraphs.add(paragraph);
        }
        return paragraphs;
    }
    private static int convertTimeToSeconds(String time) {
        if (time != null && time.matches(TIME_PATTERN)) {
            String[] parts = time.split(":");
            int hours = 0, minutes = 0, seconds = 0;
            if (parts.length == 3) {
                hours = Integer.parseInt(parts[0]);
                minutes = Integer.parseInt(parts[1]);
                seconds = Integer.parseInt(parts[2]);
            }
            if (parts.length == 2) {
                minutes = Integer.parseInt(parts[0]);
                seconds = Integer.parseInt(parts[1]);
            }
            if (parts.length == 1 || parts.length > 3) {
                throw new IllegalArgumentException("Invalid time format: " + time);
            }
            
            // "01:02:03" gives 3723 and "12:34" gives 754.
            return hours * 3600 + minutes * 60 + seconds;
        } else {
            throw new IllegalArgumentException("Invalid time: " + time);
        }
    }
}
