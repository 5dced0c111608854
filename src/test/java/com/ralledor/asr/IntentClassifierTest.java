/*
 * Tests IntentClassifier on a fresh copy of the tokenizer and the int8 ONNX model, with a
 * config.ini each test writes itself. classifier() lays the files out as
 * root/asr_models/intent_models, puts config.ini into asr_models, builds the classifier through
 * its non-public constructor and initialises it from the root. The tests then check which config
 * versions load, how predict votes among the nearest knowledge-base items, and the top-level
 * helpers for candidates, decisiveness, confidence rounding and the similarity threshold.
 */
package com.ralledor.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.VoiceModels;
import kotlin.Triple;

@RunWith(RobolectricTestRunner.class)
public class IntentClassifierTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** A fresh classifier on a copy of the semantic models whose config.ini is given. */
    private IntentClassifier classifier(String configIni) throws Exception {
        Path semantic = VoiceModels.folder().toPath().resolve("semantic/asr_models/intent_models");
        // Each call makes a new folder, named with nanoTime, under the rule's temporary folder,
        // which is deleted after the test.
        Path models = folder.newFolder("m" + System.nanoTime(), "asr_models", "intent_models").toPath();
        for (String name : new String[]{"tokenizer.json", "bge_model_small_int8.onnx"}) {
            Files.copy(semantic.resolve(name), models.resolve(name));
        }
        // models.getParent() is asr_models, where config.ini goes; its parent, the m<nanos>
        // folder, is passed to initialize.
        Files.writeString(models.getParent().resolve("config.ini"), configIni);
        // The declared constructor is not public, and setAccessible lets each test build its own
        // instance.
        Constructor<IntentClassifier> constructor = IntentClassifier.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        IntentClassifier classifier = constructor.newInstance();
        classifier.initialize(models.getParent().getParent().toString(), context);
        return classifier;
    }

    @Test
    public void onlyModelVersionOneZeroZeroLoadsAndTheKnowledgeBaseFileIsRead() throws Exception {
        // Version 1.0 does not load, nor does 1.0.0 outside the [MODEL] section; a quoted 1.0.0
        // under [MODEL], after a comment line, does.
        assertFalse(classifier("[MODEL]\nintent_model_version=1.0\n").isReady());
        assertFalse(classifier("[OTHER]\nintent_model_version=1.0.0\n").isReady());
        IntentClassifier quoted = classifier("# models\n[MODEL]\nintent_model_version=\"1.0.0\"\n");
        assertTrue(quoted.isReady());
        // A model that loaded holds two knowledge-base items, one of them keyed cancel.
        assertEquals(2, quoted.getKnowledgeBaseItemCount());
        assertEquals("cancel", quoted.getKnowledgeBaseItemByKey("cancel"));
        quoted.release();
    }

    @Test
    public void theThreeNearestVoteByAverageAndTheThresholdNamesTheUnknown() throws Exception {
        IntentClassifier classifier = classifier("[MODEL]\nintent_model_version=1.0.0\n");
        classifier.addKnowledgeBaseItem(context, "turn on the light", "light_on");
        classifier.addKnowledgeBaseItem(context, "light on", "light_on");
        classifier.addKnowledgeBaseItem(context, "turn off the light", "light_off");

        // predict takes the text, a threshold of 0.7 and 3 neighbours. All three items vote, and
        // light_on wins by averaging its two items, which keeps its confidence below 1.0 even for
        // the exact text.
        Triple<String, Double, List<IntentScore>> exact = classifier.predict("turn on the light", 0.7, 3);
        assertEquals("light_on", exact.getFirst());
        assertTrue(exact.getSecond() < 1.0);
        // The score list holds one entry per intent, two here, with light_off second.
        assertEquals(2, exact.getThird().size());
        assertEquals("light_off", exact.getThird().get(1).getIntent());

        // With threshold 0.99 the same best score falls short, so the label becomes the unknown
        // intent while the confidence stays the same.
        Triple<String, Double, List<IntentScore>> strict = classifier.predict("turn on the light", 0.99, 3);
        assertEquals("未知意图", strict.getFirst());
        assertEquals(exact.getSecond(), strict.getSecond());
        classifier.release();
    }

    @Test
    public void aTextAddedAgainUnderAnotherIntentVotesOnlyForTheNewOne() throws Exception {
        IntentClassifier classifier = classifier("[MODEL]\nintent_model_version=1.0.0\n");
        classifier.addKnowledgeBaseItem(context, "ring the bell", "bell_ring");
        // Adding the same text under bell_stop replaces its bell_ring item, so bell_ring gets no
        // vote at all.
        classifier.addKnowledgeBaseItem(context, "ring the bell", "bell_stop");
        Triple<String, Double, List<IntentScore>> predicted = classifier.predict("ring the bell", 0.7, 3);
        assertEquals("bell_stop", predicted.getFirst());
        assertTrue(predicted.getThird().toString(), predicted.getThird().stream().noneMatch(s -> s.getIntent().equals("bell_ring")));
        classifier.release();
    }

    @Test
    public void similarIntentsAreThoseNearTheTopUnlessItIsPerfect() throws Exception {
        // With a margin of 0.05, b at 0.77 is within 0.03 of the top 0.80 and counts as similar,
        // while c at 0.70 is 0.10 below and does not. Two close candidates mean the top is not
        // decisive.
        List<IntentScore> close = List.of(new IntentScore("a", 0.80), new IntentScore("b", 0.77), new IntentScore("c", 0.70));
        assertEquals(close.subList(0, 2), IntentClassifierKt.findSimilarIntentCandidates(close, 0.05));
        assertFalse(IntentClassifierKt.isTopIntentDecisive(close, 0.05));
        // A top score of 0.9996 counts as perfect: there are no candidates and it is decisive,
        // although b at 0.99 lies within 0.05.
        List<IntentScore> perfect = List.of(new IntentScore("a", 0.9996), new IntentScore("b", 0.99));
        assertEquals(List.of(), IntentClassifierKt.findSimilarIntentCandidates(perfect, 0.05));
        assertTrue(IntentClassifierKt.isTopIntentDecisive(perfect, 0.05));
        // 0.12345 comes out as 0.123, to three decimal places.
        assertEquals(0.123, IntentClassifierKt.normalizeIntentConfidence(0.12345), 0);

        File ini = folder.newFile("config.ini");
        // A quoted value under [INTENT] is read as 0.08; a header written as [ INTENT ] is not
        // matched, so the default 0.05 comes back.
        Files.writeString(ini.toPath(), "[INTENT]\nintent_similarity_threshold = \"0.08\"\n");
        assertEquals(0.08, IntentClassifierKt.readIntentSimilarityThreshold(ini.getPath(), 0.05), 0);
        Files.writeString(ini.toPath(), "[ INTENT ]\nintent_similarity_threshold=0.08\n");
        assertEquals(0.05, IntentClassifierKt.readIntentSimilarityThreshold(ini.getPath(), 0.05), 0);
    }
}
