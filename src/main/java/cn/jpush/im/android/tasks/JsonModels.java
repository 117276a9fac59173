package cn.jpush.im.android.tasks;

/** The JSON that event descriptions carry. */
public final class JsonModels {
    private JsonModels() {
    }

    /** A contact's memo: the note name and note text the user keeps for them. */
    public static class ContactInfoEntity {
        public String memo_name;
        public String memo_others;
    }

    /** A change to a group's info: which kind, and its new value. */
    public static class UpdateEntity {
        public int type;
        public String result;

        public enum Type {
            group_type_changed(1),
            group_max_member_count_changed(2);

            private final int value;

            Type(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            public static Type getTypeFromValue(int value) {
                for (Type type : values()) {
                    if (type.value == value) {
                        return type;
                    }
                }
                return null;
            }
        }
    }
}
