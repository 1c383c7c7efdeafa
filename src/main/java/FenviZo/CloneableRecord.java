/*
 * Gives RecordBase records a field-by-field clone: a new instance receives each property read
 * through the getters, with the data routed through CopyUtil.copy and every other value, including
 * the owner, assigned as returned.
 */
package FenviZo;

public class CloneableRecord extends RecordBase {
   public CloneableRecord() {
   }

   public CloneableRecord(String name) {
      super(name);
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      // The copy is built with the no-argument constructor instead of super.clone, so any property
      // not set below keeps its default.
      CloneableRecord copy = new CloneableRecord();
      copy.setName(this.getName());
      copy.setValue(this.getValue());
      copy.setType(this.getType());
      copy.setFormat(this.getFormat());
      copy.setEncoding(this.getEncoding());
      copy.setFlags(this.getFlags());
      copy.setOptions(this.getOptions());
      copy.setIndex(this.getIndex());
      copy.setData(CopyUtil.copy(this.getData()));
      copy.setSize(this.getSize());
      copy.setOwner(this.getOwner());
      copy.setMode(this.getMode());
      copy.setStatus(this.getStatus());
      copy.setTimestamp(this.getTimestamp());
      copy.setTag(this.getTag());
      copy.setDescription(this.getDescription());
      copy.setGroup(this.getGroup());
      return copy;
   }
}
