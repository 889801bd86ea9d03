/*
 * One result row of a user's download list, holding the result file's name, its style number, time
 * text, database key and owning UID; the fields are set only in the constructor.
 */
package ai.pulse9.drawingai;

//스타일 서버의 결과 하나
public class Item {
    private String name;
    private int styleNum;
    private String time;
    private String key;
    private String UID;

    public Item(String name, int styleNum, String time, String key, String UID) {
        this.name = name;
        this.styleNum = styleNum;
        this.time = time;
        this.key = key;
        this.UID = UID;
    }

    public String getName() {
        return name;
    }

    public int getStyleNum() {
        return styleNum;
    }

    public String getTime() {
        return time;
    }

    public String getKey() {
        return key;
    }

    public String getUID() {
        return UID;
    }
}
