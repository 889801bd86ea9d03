// Stand-in for TensorFlow's Android inference interface (its native library runs only on Android):
// the same members that StyleActivity calls, handing on to TF Java to run the graph for real.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

public class TensorFlowInferenceInterface {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Session session;
    private final Map<String, Tensor> feeds = new HashMap<>();
    private Result outputs;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        Graph graph = new Graph();
        // Assumes the asset prefix; the Android class also loads a model given as a plain file
        // path.
        try (InputStream in = assetManager.open(model.substring(ASSET_PREFIX.length()))) {
            graph.importGraphDef(GraphDef.parseFrom(in));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
        session = new Session(graph);
    }

    public void feed(String inputName, float[] src, long... dims) {
        feeds.put(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src)));
    }

    /**
     * enableStats is ignored here; the Android class records run statistics with it.
     */
    public void run(String[] outputNames, boolean enableStats) {
        Session.Runner runner = session.runner();
        feeds.forEach(runner::feed);
        for (String name : outputNames) {
            runner.fetch(name);
        }
        outputs = runner.run();
    }

    public void fetch(String outputName, float[] dst) {
        outputs.get(outputName).get().asRawTensor().data().asFloats().read(dst);
    }
}
