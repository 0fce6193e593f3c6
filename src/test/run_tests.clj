;; The test script that clojure-maven-plugin runs (see pom.xml). It runs the test
;; namespaces named in the properties file the plugin hands it, closes on the line
;; "Assertions: N passed, N failed", and exits non-zero when any failed.
(require 'clojure.test)

(let [props (doto (java.util.Properties.)
              (.load (java.io.FileInputStream. ^String (first *command-line-args*))))
      namespaces (for [[k v] props :when (.startsWith ^String k "ns.")] (symbol v))]
  (apply require namespaces)
  (let [{:keys [pass fail error]} (apply clojure.test/run-tests namespaces)]
    (shutdown-agents)
    (println (str "Assertions: " pass " passed, " (+ fail error) " failed"))
    (System/exit (if (zero? (+ fail error)) 0 1))))
