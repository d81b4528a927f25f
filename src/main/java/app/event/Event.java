/*
 * Immutable event value holding a code, a payload, a priority and optional product data. The
 * constructor rejects a null payload or priority with NullPointerException, while code and product
 * data may be null. equals accepts any EventBase whose getters return equal values, comparing the
 * nullable fields null-safely. hashCode mixes the same four fields, so equal events hash alike.
 */
package app.event;

final class Event extends EventBase {
	private final Integer code;
	private final Object payload;
	private final Priority priority;
	private final ProductDataBase productData;

	Event(
			Integer code,
			Object payload,
			Priority priority,
			ProductDataBase productData) {
		this.code = code;
		// Checked here because equals and hashCode call methods on payload and priority without
		// null checks.
		if (payload == null) {
			throw new NullPointerException("Null payload");
		}
		this.payload = payload;
		if (priority == null) {
			throw new NullPointerException("Null priority");
		}
		this.priority = priority;
		this.productData = productData;
	}

	@Override
	public Integer getCode() {
		return code;
	}

	@Override
	public Object getPayload() {
		return payload;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	@Override
	public ProductDataBase getProductData() {
		return productData;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Compares through EventBase getters, so another EventBase subclass carrying the same four
		// values counts as equal.
		if (o instanceof EventBase) {
			EventBase that = (EventBase) o;
			return ((this.code == null) ? (that.getCode() == null) : this.code.equals(that.getCode()))
					&& (this.payload.equals(that.getPayload()))
					&& (this.priority.equals(that.getPriority()))
					&& ((this.productData == null) ? (that.getProductData() == null) : this.productData.equals(that.getProductData()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		int h = 1;
		// Each step multiplies by 1000003, then XORs in the next field's hash, letting int
		// overflow wrap; a null field adds 0. The field order must match across builds to give
		// stable hashes.
		h *= 1000003;
		h ^= (code == null) ? 0 : code.hashCode();
		h *= 1000003;
		h ^= payload.hashCode();
		h *= 1000003;
		h ^= priority.hashCode();
		h *= 1000003;
		h ^= (productData == null) ? 0 : productData.hashCode();
		return h;
	}

	@Override
	public String toString() {
		return "Event{"
				+ "code=" + code
				+ ", payload=" + payload
				+ ", priority=" + priority
				+ ", productData=" + productData
				+ "}";
	}
}
