-- Stand-in for the host platform: tables the given SQL reads and writes (mirrors of knl_group, knl_corpus, bos_knl_kmconfig).
CREATE TABLE t_knl_group (fid BIGINT PRIMARY KEY, fnumber VARCHAR(255), ftype VARCHAR(255));
CREATE TABLE t_knl_corpus (fid BIGINT PRIMARY KEY, fnumber VARCHAR(255), fgroupid BIGINT);
CREATE TABLE t_corpus_libs (fid BIGINT PRIMARY KEY, fnumber VARCHAR(255), fupdatetime TIMESTAMP);
