/*
 * Holds one tour reference read by the Simple XML framework: title, path, image, id, description,
 * a property set and inline AssetRef entries come from child elements, and the preload flag,
 * last-modified stamp, language and ga_title from attributes. Every mapping is optional, so any
 * object field may be null after parsing, and preloaded is false when its attribute is absent. The
 * persistence layer uses getId as the key of the stored tour.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class TourRef {

  @Element(name = "Path", required = false)
  private String Path;

  @Element(name = "Image", required = false)
  private String Image;

  @Element(name = "Title", required=false)
  private String Title;

  /**
   * inline=true means AssetRef elements sit directly under the tour reference with no wrapping
   * list element; with none present the list stays null.
   */
  @ElementList(entry = "AssetRef", inline = true, required = false)
  private List<AssetRef> assetRefList;


  @Element(name = "Id", required=false)
  private String Id;

  @Element(name = "Description", required=false)
  private String Description;

  @Attribute(required=false)
  private boolean preloaded;

  @Attribute(required=false)
  private String lastModified;

  @Attribute(required=false)
  private String lang;

  @Element(name = "PropertySet", required=false)
  private PropertySet propertySet;

  @Attribute(required=false)
  protected String ga_title;

  public String getDescription ()
  {
    return Description;
  }

  public void setDescription (String Description)
  {
    this.Description = Description;
  }

  public String getLastModified() {
    return lastModified;
  }

  public void setLastModified(String lastModified) {
    this.lastModified = lastModified;
  }

  public String getLang() {
    return lang;
  }

  public void setLang(String lang) {
    this.lang = lang;
  }

  public String getImage ()
  {
    return Image;
  }

  public void setImage (String Image)
  {
    this.Image = Image;
  }

  public String getTitle()
  {
    // A null title is returned as is.
    if (Title == null) {
      return Title;
    }
    // Turns each backslash-n pair from the source text into a real line break, so a stored title
    // Main\nHall (with \n as two characters) comes back on two lines; the field keeps the escaped
    // form.
    return Title.replace("\\n", "\n");
  }

  public void setTitle (String Title)
  {
    this.Title = Title;
  }

  public String getPath ()
  {
    return Path;
  }

  public void setPath (String Path)
  {
    this.Path = Path;
  }

  /**
   * @return the id
   */
  public String getId() {
    return Id;
  }

  /**
   * @param id the id to set
   */
  public void setId(String id) {
    this.Id = id;
  }

  public List<AssetRef> getAssetRefList() {
    return assetRefList;
  }

  public void setAssetRefList(List<AssetRef> assetRefList) {
    this.assetRefList = assetRefList;
  }

  public PropertySet getPropertySet() {
    return propertySet;
  }

  public void setPropertySet(PropertySet propertySet) {
    this.propertySet = propertySet;
  }

  public boolean isPreloaded() {
    return preloaded;
  }

  public void setPreloaded(boolean preloaded) {
    this.preloaded = preloaded;
  }

  public String getGATitle() {
    return ga_title;
  }

  public void setGATitle(String ga_title) {
    this.ga_title = ga_title;
  }

  @Override
  public String toString()
  {
    // Leaves out Id, assetRefList, propertySet, preloaded and ga_title, and prints Title without
    // the line-break conversion.
    return "ClassPojo [Description = "+Description+", lastModified = "+lastModified+", lang = "+lang+", Image = "+Image+", Title = "+Title+", Path = "+Path+"]";
  }
}
