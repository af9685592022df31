/*
 * Maps a TourML Connection element with the Simple XML framework: srcId, destId and priority are
 * required attributes in the TourML namespace, while usage is optional. strict=false lets parsing
 * skip any elements and attributes this class does not declare.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class Connection {

    @Attribute
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
    protected String srcId;
    @Attribute
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
    protected String destId;
    @Attribute
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
    protected String priority;
    /**
     * When the attribute is absent, usage stays null.
     */
    @Attribute(required=false)
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
    protected String usage;

    public String setUsage() {return usage;}
    public String getUsage() {return usage;}
    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public String getDestId() {
        return destId;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

}
