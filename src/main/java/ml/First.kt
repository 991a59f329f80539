package ml

import org.deeplearning4j.core.storage.StatsStorage
import org.deeplearning4j.datasets.iterator.impl.MnistDataSetIterator
import org.deeplearning4j.nn.conf.NeuralNetConfiguration
import org.deeplearning4j.nn.conf.layers.OutputLayer
import org.deeplearning4j.nn.weights.WeightInit
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.dataset.api.iterator.DataSetIterator
import org.nd4j.linalg.learning.config.Nesterovs
import org.nd4j.linalg.lossfunctions.LossFunctions

import unnamed.CLog

fun main() {
    //number of rows and columns in the input pictures
    val nChannels = 1 // Number of input channels
    val numRows = 28 // The number of height pixels
    val numColumns = 28 // The number of width pixels
    val outputNum = 10 // The number of possible outcomes
    val batchSize = 64 // Batch size
    val nEpochs = 10 // Number of training epochs
    val seed = 123 // random number seed for reproducability

    CLog.info("Load data....")

    /**
     * getting data from data set iterator is a two step process
     * 1. create the dataset iterator
     * 2. get the data from the iterator
     *
     * these steps can be performed the same way for test data
     */
    ///get the DataSetIterators:
    val mnistTrain: DataSetIterator = MnistDataSetIterator(batchSize, true, 12345)
    // true and false select the training and test splits. Both are shuffled with seed 12345.
    val mnistTest: DataSetIterator = MnistDataSetIterator(batchSize, false, 12345)

    CLog.info("Build model....")
    // The seed fixes weight initialisation. Nesterovs uses learning rate 0.01 and momentum 0.9.
    val conf = NeuralNetConfiguration.Builder().seed(seed.toLong())
            .l2(0.0005)
            .weightInit(WeightInit.XAVIER)
            .updater(Nesterovs(0.01, 0.9))
            .list()
            .layer(0, org.deeplearning4j.nn.conf.layers.ConvolutionLayer.Builder(*intArrayOf(5,5))
            .nIn(nChannels)
            .stride(*intArrayOf(1,1))
            .nOut(20)
            .activation(Activation.IDENTITY)
            .build())
            .layer(1, org.deeplearning4j.nn.conf.layers.SubsamplingLayer.Builder(org.deeplearning4j.nn.conf.layers.PoolingType.MAX)
            .kernelSize(*intArrayOf(2,2))
            .stride(*intArrayOf(2,2))
            .build())
            .layer(2, org.deeplearning4j.nn.conf.layers.ConvolutionLayer.Builder(*intArrayOf(5, 5))
                    .stride(*intArrayOf(1,1)) //nIn need not specified in later layers
                    .nOut(50)
                    .activation(Activation.IDENTITY)
                    .build())
            .layer(3, org.deeplearning4j.nn.conf.layers.SubsamplingLayer.Builder(org.deeplearning4j.nn.conf.layers.PoolingType.MAX)
                    .kernelSize(*intArrayOf(2,2))
                    .stride(*intArrayOf(2,2))
                    .build())
            .layer(4, org.deeplearning4j.nn.conf.layers.DenseLayer.Builder().activation(Activation.RELU)
                    .nOut(500)
                    .build())
            .layer(5, OutputLayer.Builder(LossFunctions.LossFunction.NEGATIVELOGLIKELIHOOD)
                    .nOut(outputNum)
                    .activation(Activation.SOFTMAX)
                    .build())
            .setInputType(org.deeplearning4j.nn.conf.inputs.InputType.convolutionalFlat(numRows.toLong(), numColumns.toLong(), nChannels.toLong()))
    // Input arrives as a flat 784 vector reshaped to 28x28x1. Shapes: conv 24x24x20, pool
    // 12x12x20, conv 8x8x50, pool 4x4x50 = 800, dense 500, output 10.
    val model = org.deeplearning4j.nn.multilayer.MultiLayerNetwork(conf.build())
    model.init()

    CLog.info("Train model....")

    // Logs the score every 10 iterations (minibatches of 64).
    model.addListeners(org.deeplearning4j.optimize.listeners.ScoreIterationListener(10))
    // This must be set before UIServer.getInstance() starts the server, or the port setting is not
    // used.
    System.setProperty("org.deeplearning4j.ui.port", "4441")
    // The stats are held in memory only, so they are lost when the process exits.
    val statsStorage: StatsStorage = org.deeplearning4j.ui.model.storage.InMemoryStatsStorage()
    org.deeplearning4j.ui.api.UIServer.getInstance().attach(statsStorage)
    model.addListeners(org.deeplearning4j.ui.model.stats.StatsListener(statsStorage))
    for (i in 0 until nEpochs) {
        model.fit(mnistTrain)

        CLog.info("*** Completed epoch $i ***")

        CLog.info("Evaluate model....")
        // The test set is evaluated after every epoch, not only once at the end.
        val eval: org.deeplearning4j.eval.Evaluation = model.evaluate(mnistTest)
        CLog.writeln(eval.stats())
        // Rewinds the test iterator so that the next epoch's evaluation starts from the first
        // batch.
        mnistTest.reset()
    }
    CLog.info("****************Example finished********************")
}
