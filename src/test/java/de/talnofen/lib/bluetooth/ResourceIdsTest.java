/*
 * Checks that every public int field of the library's Res classes has the same value as the field
 * of the same name in the app's R class, for arrays, bools, ids, integers, layouts, menus and
 * strings. A name missing from R makes getField throw NoSuchFieldException and fails the test. A
 * differing value fails with the field's name as the message.
 */
package de.talnofen.lib.bluetooth;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import de.drarorex.serta.hs900.R;

public class ResourceIdsTest
{
	@Test
	public void packagedResourcesKeepTheLibrarysIds() throws Exception
	{
		Class<?>[][] pairs = { { ResArray.class, R.array.class }, { ResBool.class, R.bool.class }, { ResId.class, R.id.class },
				{ ResInteger.class, R.integer.class }, { ResLayout.class, R.layout.class }, { ResMenu.class, R.menu.class },
				{ ResString.class, R.string.class } };
		for (Class<?>[] pair : pairs)
			for (Field field : pair[0].getFields())
				assertEquals(field.getName(), field.getInt(null), pair[1].getField(field.getName()).getInt(null));
	}
}
