package util.granularity;

/**
 * Stand-in for util.granularity.TypeId of the Insta client library, which cannot be had: the type
 * of a dimension's values, known to Insta by its number (the value of a StringNameType).
 */
public class TypeId {

	private final int psType;

	public TypeId(int psType) {
		this.psType = psType;
	}

	/**
	 * @return the Insta number of the given type
	 */
	public int getPSType(TypeId typeId) {
		return typeId.psType;
	}
}
