(ns lorderix.internal.grpc.codec.io-test
  (:require [clojure.core.async :as async]
            [clojure.test :refer [deftest is testing]])
  (:import (java.nio ByteBuffer)
           (lorderix.internal.grpc.io InputStream OutputStream)))

(defn- frames-chan
  "A closed channel holding one ByteBuffer frame for each byte vector."
  [& frames]
  (let [ch (async/chan (count frames))]
    (doseq [f frames] (async/>!! ch (ByteBuffer/wrap (byte-array f))))
    (async/close! ch)
    ch))

(deftest input-stream-reads-frames-from-channel
  (is (= "hello world"
         (String. (.readAllBytes (InputStream. {:ch (frames-chan (.getBytes "hello") [] (.getBytes " world"))}))))))

(deftest input-stream-branches
  (testing "a byte read singly is 0 to 255"
    (is (= 255 (.read (InputStream. {:ch (frames-chan [-1])})))))
  (testing "a bulk read stops at its frame's end; available tells what is left"
    (let [in (InputStream. {:ch (frames-chan [1 2 3] [4])})
          b (byte-array 8)]
      (is (= 2 (.read in b 0 2)))
      (is (= 1 (.available in)))
      (is (= 1 (.read in b)))
      (is (= 3 (aget b 0)))
      (is (= 0 (.available in)))))
  (testing "at the end read() and a bulk read give -1"
    (let [in (InputStream. {:ch (frames-chan [7])})]
      (is (= 7 (.read in)))
      (is (= -1 (.read in)))
      (is (= -1 (.read in (byte-array 4) 0 4))))))

(defn- frames
  "The bytes of each frame on ch, then :closed, or :open where none comes within a second."
  [ch]
  (let [[^ByteBuffer f port] (async/alts!! [ch (async/timeout 1000)])]
    (cond (not= port ch) [:open]
          (nil? f) [:closed]
          :else (let [b (byte-array (.remaining f))] (.get f b) (cons (vec b) (frames ch))))))

(deftest output-stream-writes-frames-to-channel
  (let [ch (async/chan 8)
        out (OutputStream. {:ch ch})]
    (.write out (byte-array [1 2]))
    (.write out 0x103)
    (.write out (byte-array [9 4 5 9]) 1 2)
    (.close out)
    (is (= [[1 2 3 4 5] :closed] (frames ch)))))

(deftest output-stream-branches
  (testing "a write larger than the frame size leaves as full frames, the rest in the last"
    (let [ch (async/chan 8)]
      (with-open [out (OutputStream. {:ch ch :max-frame-size 2})]
        (.write out (byte-array [1 2 3 4 5])))
      (is (= [[1 2] [3 4] [5] :closed] (frames ch)))))
  (testing "a flush with nothing written puts nothing"
    (let [ch (async/chan 8)
          out (OutputStream. {:ch ch})]
      (.flush out)
      (is (nil? (async/poll! ch)))))
  (testing "a frame size of 0 is refused"
    (is (thrown? IllegalArgumentException (OutputStream. {:ch (async/chan) :max-frame-size 0})))))
