/*
 * Two-way conversion between a value of type T and a value of type F.
 */
package com.welmerix.rubix.user.permission;

public interface IConverter<T, F> {

	public T convertFrom(F data);

	public F convertTo(T data);
}
