package uk.co.telvovik.SourcesPlayer;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TextureSourceTest {

	@Before
	public void resources() {
		GlobalResources.resources = RuntimeEnvironment.getApplication().getResources();
	}

	private static DraggableTextureSource texture(String type) {
		Map<String, Object> definition = Definitions.source(4, "Grain", "SRC", "Tri");
		definition.put(DraggableTextureSource.TEXTURE_TYPE, type);
		definition.put(DraggableSource.HIGH_COLOUR, 0xffff0000);
		DraggableTextureSource source = new DraggableTextureSource(null, CompositeMode.SRC);
		source.setProperties(definition, true, false);
		return source;
	}

	/** The red channel of the texture's pixel: the image's grey, colourized from black to red. */
	private static int red(DraggableSource source, int x, int y) {
		return source.getTexture().get((y * source.getTextureWidth() + x) * 4) & 0xff;
	}

	@Test
	public void aTextureSourceColourizesTheImageThatItsDefinitionNames() {
		DraggableTextureSource concrete = texture("Concrete");
		assertEquals(128, concrete.getTextureWidth());
		assertEquals(96, red(concrete, 64, 64), 2);
		assertEquals(32, red(concrete, 0, 0), 2);
		assertEquals(0, concrete.getTexture().get((64 * 128 + 64) * 4 + 1));

		concrete.setSingleProperty(DraggableTextureSource.TEXTURE_TYPE, "Wood1");
		assertEquals(32, concrete.getWavelength());
	}

	@Test
	public void anUnknownOrMissingTextureNameFallsBackToNoise1() {
		for (String type : new String[] {"Marble", null}) {
			DraggableTextureSource source = texture(type);
			assertEquals(64, source.getTextureWidth());
			assertEquals(255, red(source, 32, 32), 2);
		}
	}
}
