/*
 * Gives typed access to a FieldRecord's numbered slots: text in 0, a long in 1, a boolean in 2,
 * ints in 3 and 4, a status in 5, options in 6 and sizes in 9 and 10. Getters convert through the
 * inherited as* helpers, falling back to null, 0 or false where a default is passed, and the has*
 * methods report whether a slot is set. The constructor fixes the record's kind and capacity.
 */
package FenviZo;

class RecordFlags extends FieldRecord {

   public String getText() {
      return this.asString(this.getField(0), (String)null);
   }

   public long getLongValue() {
      return this.asLong(this.getField(1), 0L);
   }

   public boolean getBooleanValue() {
      return this.asBoolean(this.getField(2), false);
   }

   /**
    * Unlike the text, long and boolean getters, the int getters pass no fallback value to the
    * helper.
    */
   public int getIntValue() {
      return this.asInt(this.getField(3));
   }

   public int getCount() {
      return this.asInt(this.getField(4));
   }

   public long getMaxSize() {
      return this.asLong(this.getField(9), 0L);
   }

   /**
    * Slot 10 is written and read with the nullable long helpers, while slot 9 uses the plain ones,
    * so the two size slots are encoded differently.
    */
   public long getMinSize() {
      return this.asNullableLong(this.getField(10), 0L);
   }

   public boolean hasIntValue() {
      return this.hasField(3);
   }

   public boolean hasCount() {
      return this.hasField(4);
   }

   public boolean hasStatus() {
      return this.hasField(5);
   }

   public boolean hasMaxSize() {
      return this.hasField(9);
   }

   public boolean hasMinSize() {
      return this.hasField(10);
   }

   public void setText(String text) {
      this.setField(this.wrapString(text), 0);
   }

   public void setLongValue(long value) {
      this.setField(this.wrapLong(value), 1);
   }

   public void setBooleanValue(boolean value) {
      this.setField(this.wrapBoolean(value), 2);
   }

   public void setIntValue(int value) {
      this.setField(this.wrapInt(value), 3);
   }

   public void setCount(int count) {
      this.setField(this.wrapInt(count), 4);
   }

   public void setStatus(StatusItem status) {
      this.setField(status, 5);
   }

   public void setOptions(OptionItem options) {
      this.setField(options, 6);
   }

   public void setMaxSize(long size) {
      this.setField(this.wrapLong(size), 9);
   }

   public void setMinSize(long size) {
      this.setField(this.wrapNullableLong(size), 10);
   }

   public RecordFlags() {
      this.setKind(this.wrapNullableLong(18L));
      this.setCapacity(192);
   }
}
