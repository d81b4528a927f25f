/*
 * Immutable holder for an optional product id. equals accepts any ProductDataBase with an equal
 * id, and two null ids count as equal.
 */
package app.event;

final class ProductData extends ProductDataBase {
	private final Integer productId;

	ProductData(Integer productId) {
		this.productId = productId;
	}

	@Override
	public Integer getProductId() {
		return productId;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof ProductDataBase) {
			ProductDataBase that = (ProductDataBase) o;
			return (this.productId == null) ? (that.getProductId() == null) : this.productId.equals(that.getProductId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		int h = 1;
		h *= 1000003;
		// A null id leaves the hash at 1000003; otherwise the id's hash is XORed in.
		h ^= (productId == null) ? 0 : productId.hashCode();
		return h;
	}

	@Override
	public String toString() {
		return "ProductData{"
				+ "productId=" + productId
				+ "}";
	}
}
